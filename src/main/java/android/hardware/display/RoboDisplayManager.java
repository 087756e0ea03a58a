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
    public IBinder asBinder() {
        return null;
    }

}
