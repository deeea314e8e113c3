package com.fenbetia;

/**
 * This is a wrapper class for 2G and 3G cell towers. 2G is defined as MCC, MNC, CI and LAC. 3G is
 * defined as MCC, MNC, and PSC.
 */

public final class CellId implements Comparable<CellId>
{
    private final int mcc;
    private final int mnc;

    private final int ci;
    private final int lac;

    private final int psc;

    /**
     * Builds a {@link CellId} out of mcc, mnc and psc.
     * 
     * @param mcc
     *        the MCC value.
     * @param mnc
     *        the MNC value.
     * @param psc
     *        the PSC value.
     */
    public CellId(int mcc, int mnc, int psc)
    {
        this.mcc = mcc;
        this.mnc = mnc;

        this.ci = -1;
        this.lac = -1;

        this.psc = psc;
    }

    /**
     * Builds a {@link CellId} out of mcc, mnc, ci and lac.
     * 
     * @param mcc
     *        the MCC value.
     * @param mnc
     *        the MNC value.
     * @param ci
     *        the CI value.
     * @param lac
     *        the LAC value.
     */
    public CellId(int mcc, int mnc, int ci, int lac)
    {
        this.mcc = mcc;
        this.mnc = mnc;

        // CI keeps only the low 16 bits, so 0x1A2B3C4D is stored as 0x3C4D. -1 is kept as-is to
        // mark an unset CI.
        this.ci = (ci == -1 ? -1 : ci & 0xffff);
        this.lac = lac;

        this.psc = -1;
    }

    /**
     * Orders by mcc, mnc, ci, lac, then psc. Against null it returns -1, so this id sorts before
     * null.
     */
    @Override
    public int compareTo(CellId cellId)
    {
        if (cellId == null)
        {
            return -1;
        }

        int diff = mcc - cellId.mcc;
        if (diff != 0)
        {
            return diff;
        }

        diff = mnc - cellId.mnc;
        if (diff != 0)
        {
            return diff;
        }

        diff = ci - cellId.ci;
        if (diff != 0)
        {
            return diff;
        }

        diff = lac - cellId.lac;
        if (diff != 0)
        {
            return diff;
        }

        return psc - cellId.psc;
    }

    @Override
    public boolean equals(Object cellId)
    {
        if (cellId == null)
        {
            return false;
        }

        try
        {
            CellId that = (CellId) cellId;

            // All five fields are compared. The two constructors set the unused fields to -1, so a
            // CI/LAC id and a PSC id differ in those fields.
            return ((ci == that.ci) && (lac == that.lac) && (mnc == that.mnc) && (mcc == that.mcc) && (psc == that.psc));
        }
        catch (ClassCastException ee)
        {
            // just prevent callers from thinking this class can throw CCE
            return false;
        }
    }

    /**
     * Gets the CI value.
     * 
     * @return the CI value.
     */
    public int getCi()
    {
        return ci;
    }

    /**
     * Gets the LAC value.
     * 
     * @return the LAC value.
     */
    public int getLac()
    {
        return lac;
    }

    /**
     * Gets the MCC value.
     * 
     * @return the MCC value.
     */
    public int getMcc()
    {
        return mcc;
    }

    /**
     * Gets the MNC value.
     * 
     * @return the MNC value.
     */
    public int getMnc()
    {
        return mnc;
    }

    /**
     * Gets the PSC value.
     * 
     * @return the PSC value.
     */
    public int getPsc()
    {
        return psc;
    }

    @Override
    public int hashCode()
    {
        // Consistent with equals, since equal ids have equal psc, ci and lac.
        return (psc == -1 ? ci ^ lac : psc);
    }

    @Override
    public String toString()
    {
        // CI/LAC ids print as [mcc,mnc,lac,ci] with lac first, e.g. [310,260,1234,5678]. PSC ids
        // print as [mcc,mnc,psc].
        return '[' + "" + mcc + ',' + mnc + ',' + (psc == -1 ? lac + "," + ci : psc) + ']';
    }
}
