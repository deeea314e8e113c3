package android.webkit;

/**
 * Callback for a file choose request. It receives no details about the request.
 */
public interface FileChooserListener {

    /**
     * File choose request
     */
    public void onFileChooseRequest();

}
