/*
 * Declares the printer client's events as plain Java calls. The implementer gets one method per
 * event. Status codes arrive as ints, and capabilities, attributes and job status arrive as
 * objects. Implementations return nothing to the event loop.
 */
package com.elberen.bt.service.bpp;

/**
 * Events of the Bluetooth stack's printer client, as BluetoothPrinterEventLoop hands them to
 * BluetoothPrinterService.
 */
public interface IBluetoothPrinterServiceCallback {
    void onEnableEvent();

    void onGetCapabilitiesEvent(int services, int bppFeatures, int oppFeatures, int bipFeatures,
            BipCapabilities bipCapabilities, BppAttributes bppAttributes);

    void onAuthorizeEvent(int realmIndex, int realmLength, int realmCharSet, boolean required);

    void onOpenEvent(int status);

    void onProgressEvent(int totalSize, int done);

    void onThumbnailEvent();

    void onPartialImageEvent(String imagePath);

    void onGetObjectEvent(String refObjectFile);

    void onJobStatusEvent(JobStatus jobStatus);

    void onBppDocCompleteEvent(int status);

    void onCloseEvent(int status);
}
