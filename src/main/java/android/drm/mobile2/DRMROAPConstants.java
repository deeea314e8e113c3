package android.drm.mobile2;

/**
 * DRM ROAP interface definitions, extended by DRMConstants.
 */
public interface DRMROAPConstants {
}
