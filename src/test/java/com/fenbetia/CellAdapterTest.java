/*
 * Checks that the GSM cell adapter reports the serving cell and its neighbours from Robolectric's
 * telephony shadows. A fake ITelephony, registered as the telephony binder service, supplies the
 * neighbour list. Signal callbacks on the listener the adapter registers drive the measurements,
 * and getScannedCellTowers fills a list the caller supplies. The list is read twice, before and
 * after the serving cell turns invalid, and both reads are expected to give the same three cells.
 * The static sITelephony is then cleared so that later tests do not reuse this fake.
 */
package com.fenbetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.android.internal.telephony.ITelephony;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CellAdapterTest {
    @Test
    public void reportsTheServingCellOnceWithItsNeighbours() {
        // the radio's neighbour list, as the telephony service hands it out
        ShadowServiceManager.addBinderService(Context.TELEPHONY_SERVICE, ITelephony.class, new ITelephony.Default() {
            @Override
            public List<NeighboringCellInfo> getNeighboringCellInfo(String pkg, String tag) {
                // "00650066" splits into lac 0x0065 and cid 0x0066, as the CellId at index 1
                // expects. The rssi 99 entry is NeighboringCellInfo's UNKNOWN_RSSI and is expected
                // to be left out of the three cells.
                return Arrays.asList(new NeighboringCellInfo(12, "00650066", TelephonyManager.NETWORK_TYPE_GPRS),
                        new NeighboringCellInfo(99, "00650067", TelephonyManager.NETWORK_TYPE_GPRS),
                        new NeighboringCellInfo(30, "1A5", TelephonyManager.NETWORK_TYPE_UMTS)); // psc only
            }

            @Override
            public IBinder asBinder() {
                return new Binder();
            }
        });
        final Application app = RuntimeEnvironment.getApplication();
        final ShadowTelephonyManager telephony =
                shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // "26201" gives mcc 262 and mnc 1, the first two fields of every expected CellId.
        telephony.setNetworkOperator("26201");
        final GsmCellLocation serving = new GsmCellLocation();
        serving.setLacAndCid(0x1234, 0x1A2B3C4D); // a UMTS cell id, wider than 16 bits
        telephony.setCellLocation(serving);

        final CellAdapter adapter = CellAdapter.getGSMAdapter(new AndroidEnvironment(app));
        adapter.open();
        // The listener is taken only after startScan, since that is where the adapter registers it
        // with the shadow.
        assertTrue(adapter.startScan());
        final PhoneStateListener listener = telephony.getListener();
        // Two reports for the same cell: the serving cell is expected once, with the later value
        // 22.
        listener.onSignalStrengthChanged(20);
        listener.onSignalStrengthChanged(22); // the same cell again
        final ArrayList<CellMeasurement> cells = new ArrayList<CellMeasurement>();
        adapter.getScannedCellTowers(cells);
        serving.setStateInvalid(); // the cell is lost, seen first by a signal callback
        listener.onSignalStrengthChanged(22);
        final ArrayList<CellMeasurement> lost = new ArrayList<CellMeasurement>();
        adapter.getScannedCellTowers(lost);
        adapter.close();
        // TelephonyManager keeps the service it found: let later tests find their own
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sITelephony", null);

        assertEquals(3, cells.size());
        // CellId takes mcc, mnc, cid, lac here: the cid 0x1A2B3C4D is expected cut to its low 16
        // bits, 0x3C4D.
        assertEquals(new CellId(262, 1, 0x3C4D, 0x1234), cells.get(0).getCell());
        assertEquals(CellMeasurement.asuToDbm(22), cells.get(0).getRssi());
        assertEquals(new CellId(262, 1, 0x66, 0x65), cells.get(1).getCell());
        assertEquals(CellMeasurement.asuToDbm(12), cells.get(1).getRssi());
        assertEquals(new CellId(262, 1, 0x1A5), cells.get(2).getCell());
        // -85 rather than an asuToDbm value, so the UMTS neighbour's 30 is converted in another
        // way than the GSM ones.
        assertEquals(-85, cells.get(2).getRssi());
        assertEquals(cells, lost); // each once, from the cache
    }
}
