import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The Pager of the content server named by the MIDlet attribute Pager-URL: an offset asks the index,
 * an index names a config or question package.
 */
public class NNet implements Pager
{
    public QuizCanvas screen;
    public String url;

    public NNet()
    {
    }

    public void setScreen(QuizCanvas canvas)
    {
        screen = canvas;
        url = canvas.midlet.getAppProperty("Pager-URL");
    }

    /**
     * The index is two ints, the server's slot and question set; 0 means both were taken.
     */
    public int getIndex(int offset)
    {
        try
        {
            // A failed fetch gives a null body, and the stream then throws.
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(fetch("index?offset=" + offset)));
            int newSlot = dis.readInt();
            screen.questionSet = dis.readInt();
            screen.slot = newSlot;
            return 0;
        }
        catch (Exception e)
        {
            return 1;
        }
    }

    public byte[] getConfigBytes(int index)
    {
        return fetch("config" + index + ".non");
    }

    public byte[] getQuestionBytes(int index)
    {
        return fetch("questions" + index + ".pkg");
    }

    // the body of an HTTP GET, or null on any failure
    private byte[] fetch(String name)
    {
        HttpConnection connection = null;

        try
        {
            connection = (HttpConnection) Connector.open(url + name);

            if (connection.getResponseCode() != HttpConnection.HTTP_OK)
            {
                return null;
            }

            InputStream in = connection.openInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int r;

            while ((r = in.read()) != -1) bos.write(r);

            in.close();
            return bos.toByteArray();
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            try
            {
                connection.close();
            }
            catch (Exception e)
            {
            }
        }
    }
}
