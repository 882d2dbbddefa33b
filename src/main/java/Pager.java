/**
 * Declares how a QuizCanvas is attached, and how configuration and question bytes are fetched by
 * integer index.
 */
public interface Pager
{
    public void setScreen(QuizCanvas canvas);
    public int getIndex(int offset);
    public byte[] getConfigBytes(int index);
    public byte[] getQuestionBytes(int index);
}
