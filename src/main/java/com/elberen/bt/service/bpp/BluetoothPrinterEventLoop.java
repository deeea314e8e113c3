package com.elberen.bt.service.bpp;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The thread on which the printer events of the Bluetooth stack reach BluetoothPrinterService.
 * The stack posts each event here from its own context (also from within a call into it); the
 * loop hands them to the service one after the other, in the order they were posted, until it
 * is interrupted.
 */
public class BluetoothPrinterEventLoop extends Thread implements IBluetoothPrinterServiceCallback {
    private static final String TAG = "BluetoothPrinterEventLoop";

    private final IBluetoothPrinterServiceCallback mService;
    private final LinkedBlockingQueue<Runnable> mEvents = new LinkedBlockingQueue<Runnable>();

    public BluetoothPrinterEventLoop(Context context, BluetoothPrinterService service) {
        super(TAG);
        mService = service;
    }

    @Override
    public void run() {
        try {
            while (!isInterrupted()) {
                mEvents.take().run();
            }
        } catch (InterruptedException e) {
            // stopped
        }
        Log.d(TAG, "event loop stopped, " + mEvents.size() + " events dropped");
    }

    private void post(Runnable event) {
        mEvents.add(event);
    }

    public void onEnableEvent() {
        post(() -> mService.onEnableEvent());
    }

    public void onGetCapabilitiesEvent(int services, int bppFeatures, int oppFeatures, int bipFeatures,
            BipCapabilities bipCapabilities, BppAttributes bppAttributes) {
        post(() -> mService.onGetCapabilitiesEvent(services, bppFeatures, oppFeatures, bipFeatures,
                bipCapabilities, bppAttributes));
    }

    public void onAuthorizeEvent(int realmIndex, int realmLength, int realmCharSet, boolean required) {
        post(() -> mService.onAuthorizeEvent(realmIndex, realmLength, realmCharSet, required));
    }

    public void onOpenEvent(int status) {
        post(() -> mService.onOpenEvent(status));
    }

    public void onProgressEvent(int totalSize, int done) {
        post(() -> mService.onProgressEvent(totalSize, done));
    }

    public void onThumbnailEvent() {
        post(() -> mService.onThumbnailEvent());
    }

    public void onPartialImageEvent(String imagePath) {
        post(() -> mService.onPartialImageEvent(imagePath));
    }

    public void onGetObjectEvent(String refObjectFile) {
        post(() -> mService.onGetObjectEvent(refObjectFile));
    }

    public void onJobStatusEvent(JobStatus jobStatus) {
        post(() -> mService.onJobStatusEvent(jobStatus));
    }

    public void onBppDocCompleteEvent(int status) {
        post(() -> mService.onBppDocCompleteEvent(status));
    }

    public void onCloseEvent(int status) {
        post(() -> mService.onCloseEvent(status));
    }
}
