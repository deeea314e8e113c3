package com.elberen.bt.service.opp;

/**
 * Application callback to receive OPP Server and Client events
 *
 */
public interface IOppEventHandler {

    /**
     * Indicates that OPP Client is enabled for use
     */
    public void onOpcEnable();

    /**
     * Indicates that an OPC session is opened
     */
    public void onOpcOpen();

    /**
     * Indicates Progress while pushing an object
     * @param bytesTransferred
     * @param totalBytes
     */
    public void onOpcProgress(int bytesTransferred, int totalBytes);

    /**
     * Indicates data received by OPP Client.
     * Contains the status and the name of the received object.
     * @param status
     * @param objectName
     */
    public void onOpcObjectReceived(int status, String objectName);

    /**
     * Indicates an object is pushed.
     * Contains the status and the name of the pushed object.
     * @param status
     * @param objectName
     */
    public void onOpcObjectPushed(int status, String objectName);

    /**
     * Indicates that an OPC session is closed
     * @param status
     */
    public void onOpcClose(int status);

	/**
	 * Indicates that an OPS Session is Opened
	 */
	public void onOpsOpen();

	/**
	 * 
	 * Indicates that an OPS Session is closed
	 */
	public void onOpsClose();

	/**
	 * Request for access from remote for data.
	 * @param device Name
     * @param bdAddr device address
     * @param upload
     * @param type  
     * @param objectName
     * @param objectSize
	 */
    public void onOpsAccessRequest(String device,
                       String bdAddr,
                       int upload,
                       int type,
                       String objectName,
                       int objectSize);

    /**
     * Indicates Progress while pulling/putting an object.
     * 
     * @param bytesTransferred
     * @param totalBytes
     */
    public void onOpsProgress(int bytesTransferred, int totalBytes);

    /**
     * Indicates an object is received from the remote OPP Client.
     * 
     * @param objectformat
     * @param objectname
     */
    public void onOpsObjectReceived(int objectformat, String objectname);

    /**
     * Indicates the result of generating a vcard.
     * @param filePathName is the fully qualified file name
     */
    public void onOpCreateVcard (int status, String filePathName);


    /**
     *  Indicates the result of storing a vcard onto the Contact store
     *
     * @param filePathName is the fully qualified vCard file name
     * @param contactName  is the name of the stored contact
     */
    public void onOpStoreVcard (int status, String filePathName,  String contactName, int storeId);

     /**
     * Notifies that no owner vcard is set. 
     * @param vcardPathName is the fully qualified file name of the owner vcard.
     */
    public void onOpOwnerVcardNotSet(String vcardPathName);
}
