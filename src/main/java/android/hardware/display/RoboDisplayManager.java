/*
 * Implements the display manager binder interface with no service behind it. Every method either
 * does nothing or returns a fixed default, so nothing is stored and the order of calls never
 * matters. Lookups give null, numbers give 0, checks give false, and the two display id lists give
 * an empty array. asBinder also returns null, so there is no binder object that could be handed to
 * another process.
 */
package android.hardware.display;

import android.media.projection.IMediaProjection;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.DisplayInfo;
import android.view.Surface;

public class RoboDisplayManager implements IDisplayManager{

    @Override
    public DisplayInfo getDisplayInfo(int displayId) throws RemoteException {
        return null;
    }

    public int[] getDisplayIds() throws RemoteException {
        return new int[0];
    }

    @Override
    public void registerCallback(IDisplayManagerCallback callback) throws RemoteException {

    }

    @Override
    public void startWifiDisplayScan() throws RemoteException {

    }

    @Override
    public void stopWifiDisplayScan() throws RemoteException {

    }

    @Override
    public void connectWifiDisplay(String address) throws RemoteException {

    }

    @Override
    public void disconnectWifiDisplay() throws RemoteException {

    }

    @Override
    public void renameWifiDisplay(String address, String alias) throws RemoteException {

    }

    @Override
    public void forgetWifiDisplay(String address) throws RemoteException {

    }

    @Override
    public void pauseWifiDisplay() throws RemoteException {

    }

    @Override
    public void resumeWifiDisplay() throws RemoteException {

    }

    @Override
    public WifiDisplayStatus getWifiDisplayStatus() throws RemoteException {
        return null;
    }

    public int createVirtualDisplay(IVirtualDisplayCallback callback, IMediaProjection projectionToken,
            String packageName, String name, int width, int height, int densityDpi,
            Surface surface, int flags) throws RemoteException {
        return 0;
    }

    @Override
    public void resizeVirtualDisplay(IVirtualDisplayCallback token, int width, int height, int densityDpi) throws RemoteException {

    }

    @Override
    public void setVirtualDisplaySurface(IVirtualDisplayCallback token, Surface surface) throws RemoteException {

    }

    @Override
    public void releaseVirtualDisplay(IVirtualDisplayCallback token) throws RemoteException {

    }

    @Override
    public void requestDisplayModes(IBinder token, int displayId, int[] modeIds) throws RemoteException {

    }

    @Override
    public boolean isUidPresentOnDisplay(int arg0, int arg1) throws RemoteException {
        return false;
    }

    @Override
    public void registerCallbackWithEventMask(android.hardware.display.IDisplayManagerCallback arg0, long arg1) throws RemoteException {

    }

    @Override
    public void setUserDisabledHdrTypes(int[] arg0) throws RemoteException {

    }

    @Override
    public void setAreUserDisabledHdrTypesAllowed(boolean arg0) throws RemoteException {

    }

    /**
     * Always false, and setAreUserDisabledHdrTypesAllowed above stores nothing, so a value that
     * was set never reads back.
     */
    @Override
    public boolean areUserDisabledHdrTypesAllowed() throws RemoteException {
        return false;
    }

    @Override
    public int[] getUserDisabledHdrTypes() throws RemoteException {
        return null;
    }

    @Override
    public void overrideHdrTypes(int arg0, int[] arg1) throws RemoteException {

    }

    @Override
    public void requestColorMode(int arg0, int arg1) throws RemoteException {

    }

    @Override
    public void setVirtualDisplayState(android.hardware.display.IVirtualDisplayCallback arg0, boolean arg1) throws RemoteException {

    }

    @Override
    public android.graphics.Point getStableDisplaySize() throws RemoteException {
        return null;
    }

    @Override
    public android.content.pm.ParceledListSlice getBrightnessEvents(String arg0) throws RemoteException {
        return null;
    }

    @Override
    public android.content.pm.ParceledListSlice getAmbientBrightnessStats() throws RemoteException {
        return null;
    }

    @Override
    public void setBrightnessConfigurationForUser(android.hardware.display.BrightnessConfiguration arg0, int arg1, String arg2) throws RemoteException {

    }

    @Override
    public void setBrightnessConfigurationForDisplay(android.hardware.display.BrightnessConfiguration arg0, String arg1, int arg2, String arg3) throws RemoteException {

    }

    @Override
    public android.hardware.display.BrightnessConfiguration getBrightnessConfigurationForDisplay(String arg0, int arg1) throws RemoteException {
        return null;
    }

    @Override
    public android.hardware.display.BrightnessConfiguration getBrightnessConfigurationForUser(int arg0) throws RemoteException {
        return null;
    }

    @Override
    public android.hardware.display.BrightnessConfiguration getDefaultBrightnessConfiguration() throws RemoteException {
        return null;
    }

    @Override
    public boolean isMinimalPostProcessingRequested(int arg0) throws RemoteException {
        return false;
    }

    @Override
    public void setTemporaryBrightness(int arg0, float arg1) throws RemoteException {

    }

    @Override
    public void setBrightness(int arg0, float arg1) throws RemoteException {

    }

    @Override
    public float getBrightness(int arg0) throws RemoteException {
        return 0;
    }

    @Override
    public void setTemporaryAutoBrightnessAdjustment(float arg0) throws RemoteException {

    }

    @Override
    public android.hardware.display.Curve getMinimumBrightnessCurve() throws RemoteException {
        return null;
    }

    @Override
    public android.hardware.display.BrightnessInfo getBrightnessInfo(int arg0) throws RemoteException {
        return null;
    }

    @Override
    public int getPreferredWideGamutColorSpaceId() throws RemoteException {
        return 0;
    }

    @Override
    public void setUserPreferredDisplayMode(int arg0, android.view.Display.Mode arg1) throws RemoteException {

    }

    @Override
    public android.view.Display.Mode getUserPreferredDisplayMode(int arg0) throws RemoteException {
        return null;
    }

    @Override
    public android.view.Display.Mode getSystemPreferredDisplayMode(int arg0) throws RemoteException {
        return null;
    }

    @Override
    public void setHdrConversionMode(android.hardware.display.HdrConversionMode arg0) throws RemoteException {

    }

    @Override
    public android.hardware.display.HdrConversionMode getHdrConversionModeSetting() throws RemoteException {
        return null;
    }

    @Override
    public android.hardware.display.HdrConversionMode getHdrConversionMode() throws RemoteException {
        return null;
    }

    @Override
    public int[] getSupportedHdrOutputTypes() throws RemoteException {
        return null;
    }

    @Override
    public void setShouldAlwaysRespectAppRequestedMode(boolean arg0) throws RemoteException {

    }

    @Override
    public boolean shouldAlwaysRespectAppRequestedMode() throws RemoteException {
        return false;
    }

    @Override
    public void setRefreshRateSwitchingType(int arg0) throws RemoteException {

    }

    @Override
    public int getRefreshRateSwitchingType() throws RemoteException {
        return 0;
    }

    @Override
    public android.hardware.graphics.common.DisplayDecorationSupport getDisplayDecorationSupport(int arg0) throws RemoteException {
        return null;
    }

    @Override
    public void setDisplayIdToMirror(android.os.IBinder arg0, int arg1) throws RemoteException {

    }

    @Override
    public android.hardware.OverlayProperties getOverlaySupport() throws RemoteException {
        return null;
    }

    @Override
    public void enableConnectedDisplay(int arg0) throws RemoteException {

    }

    @Override
    public void disableConnectedDisplay(int arg0) throws RemoteException {

    }

    @Override
    public boolean requestDisplayPower(int arg0, boolean arg1) throws RemoteException {
        return false;
    }

    @Override
    public int[] getDisplayIds(boolean includeDisabled) throws RemoteException {
        return new int[0];
    }

    @Override
    public int createVirtualDisplay(VirtualDisplayConfig config, IVirtualDisplayCallback callback, IMediaProjection projection, String packageName) throws RemoteException {
        return 0;
    }

    @Override
    public IBinder asBinder() {
        return null;
    }

}
