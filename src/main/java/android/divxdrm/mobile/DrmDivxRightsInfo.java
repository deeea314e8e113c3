/*
 * Read-only holder for four DivX DRM rights values; nothing in the class assigns the fields, so
 * each getter returns whatever other code stored, or zero.
 */
package android.divxdrm.mobile;

public class DrmDivxRightsInfo 
{
    private int useLimitID;
    private int usedCounter;
    private char cgmsaSignal;
    private int drmMode;



    public int getUseLimitID(){
      return useLimitID;
    }

    public int getUsedCounter(){
      return usedCounter;
    }

    public char getCgmsaSignal(){
      return cgmsaSignal;
    }

    public int getDrmMode(){
      return drmMode;
    }
}
