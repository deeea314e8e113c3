package android.webkit;

/**
 * Called when find-all results change for the current frame. The results themselves are not
 * passed.
 */
public interface FindAllListener {

    /**
     * The result of the find all request change for the current frame
     */
    public void onFindAllResultChanged();

}
