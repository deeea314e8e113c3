package android.divxdrm.mobile;

/**
 * The DRM DivX Best Right Information class delivers a best rights
 * information in a single play mode(In order other).    
 */
public class DrmDivxBestRight 
{
    /**
     * The class declares no constructor or setter, so these fields can't be set through its own
     * API. Their Java defaults are 0 and false.
     */
    private int version;
    private int rightStatus;
    private int drmMode;
    /**
     * Counts are long, unlike the int status and mode fields.
     */
    private long curCount;
    private long orgCount;
    private boolean tvOut;

    /**
     * This method returns DRM DivX version of the rights.
     */
    public int getDivxDrmVersion()
    {
        return this.version;
    }

    /**
     * This method returns rights status of the rights.
     */
    public int getRightStatus()
    {
        return this.rightStatus;
    }

    /**
     * This method returns rights type of the rights.
     */
    public int getDrmMode()
    {
        return this.drmMode;
    }

    /**
     * This method returns current quantity(number of times) of the rights.
     */   
    public long getCurCount()
    {
        return this.curCount;
    }

    /**
     * This method returns origin quantity(number of times) of the rights.
     */
    public long getOrgCount()
    {
        return this.orgCount;
    }

    /**
     * This method returns TV-out allowance of the rights.
     */
    public boolean getTVOut()
    {
        return this.tvOut;
    }
}
