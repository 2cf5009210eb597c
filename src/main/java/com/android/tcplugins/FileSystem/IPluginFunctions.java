/*
 * Declares the calls the host app makes on the plug-in's file system, and the Stub that receives
 * them over binder. A caller gets an IPluginFunctions from Stub.asInterface: the Stub itself in
 * its own process, else a PluginFunctionsProxy over the binder. Stub.onTransact maps codes 1 to 18
 * to the methods in declaration order, reads each call's arguments in parameter order, runs the
 * call and replies with a no-exception marker, then the result, then any in-out array. The sending
 * side must use the same codes and argument order, so reordering methods or parameters here means
 * changing both sides.
 */
package com.android.tcplugins.FileSystem;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

/**
 * The calls that the app makes on the plugin's file system.
 */
public interface IPluginFunctions extends IInterface
{
    int getCapabilities() throws RemoteException;

    /**
     * Code 2; the result is written as a typed list, so its items must be Parcelable, and a null
     * list is written as -1.
     */
    List listFiles(String dirname) throws RemoteException;

    boolean makeDirectory(String filename) throws RemoteException;

    boolean deleteItem(String dirname) throws RemoteException;

    boolean deleteFromUri(String path) throws RemoteException;

    /**
     * Code 6; remotename is in-out: the plug-in may change it and the stub sends it back after the
     * result.
     */
    int downloadFile(String filename, String[] remotename, int copyFlags, long localSize, long localDate) throws RemoteException;

    int uploadLocalFile(String srcfile, String destfile, int copyflags) throws RemoteException;

    int copyFile(String srcfile, String destfile, boolean move, boolean srcFileExists, long size, long fileMTime) throws RemoteException;

    /**
     * Code 9; filelist travels both ways like remotename in downloadFile.
     */
    int executeAction(String[] filelist, String action) throws RemoteException;

    /**
     * Code 10; null travels as a 0 flag with no bitmap after it.
     */
    Bitmap getThumbnail(String filename) throws RemoteException;

    String getLocalPath(String filename) throws RemoteException;

    void setCancelled(String filename, boolean cancel) throws RemoteException;

    /**
     * Code 13; both callbacks travel as binders, progress first, then dialog.
     */
    void setCallbacks(IRemoteProgressCallback progress, IRemoteDialogCallback dialog) throws RemoteException;

    String disconnect(String dirname) throws RemoteException;

    void applySetting(String name, int value, int type) throws RemoteException;

    /**
     * Code 16; the stream goes back as a binder, and null as a null binder.
     */
    IRemoteCopyCallback createCopyCallback(String folder) throws RemoteException;

    int uploadWithCallback(IRemoteCopyCallback data, String destfile, int copyflags, long localSize, long localDate) throws RemoteException;

    String getExportName(String filename, String suggestion) throws RemoteException;

    /**
     * Receiving side; reads what PluginFunctionsProxy writes, code for code, and writes back the
     * result and the in-out arrays.
     */
    abstract class Stub extends Binder implements IPluginFunctions
    {
        /**
         * Both sides must write and check this same token.
         */
        static final String DESCRIPTOR = "com.android.tcplugins.FileSystem.IPluginFunctions";

        /**
         * Registering this object lets queryLocalInterface find it, so asInterface in the same
         * process skips parceling.
         */
        public Stub() { attachInterface(this, DESCRIPTOR); }

        public static IPluginFunctions asInterface(IBinder binder)
        {
            if (binder == null)
                return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IPluginFunctions)
                return (IPluginFunctions) local;
            return new PluginFunctionsProxy(binder);
        }

        public static IPluginFunctions getDefaultImpl() { return PluginFunctionsProxy.defaultImpl; }

        @Override
        public IBinder asBinder() { return this; }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            // Codes outside 1 to 18, such as the framework's own interface query, go to Binder's
            // handling before any token check.
            if (code < 1 || code > 18)
                return super.onTransact(code, data, reply, flags);
            // enforceInterface throws SecurityException when the caller's token doesn't match.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case 1: {
                    int result = getCapabilities();
                    reply.writeNoException();
                    reply.writeInt(result);
                    break;
                }
                case 2: {
                    List result = listFiles(data.readString());
                    reply.writeNoException();
                    reply.writeTypedList(result);
                    break;
                }
                case 3:
                case 4:
                case 5: {
                    String path = data.readString();
                    // One case serves three calls that take one path and return a boolean, sent as
                    // 1 or 0.
                    boolean result = code == 3 ? makeDirectory(path) : code == 4 ? deleteItem(path) : deleteFromUri(path);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    break;
                }
                case 6: {
                    String filename = data.readString();
                    String[] remotename = data.createStringArray();
                    // Java evaluates arguments left to right, so copyFlags, localSize and
                    // localDate are read in parameter order.
                    int result = downloadFile(filename, remotename, data.readInt(), data.readLong(), data.readLong());
                    reply.writeNoException();
                    reply.writeInt(result);
                    // The array comes after the result, so the reader must take the int first.
                    reply.writeStringArray(remotename);
                    break;
                }
                case 7: {
                    int result = uploadLocalFile(data.readString(), data.readString(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result);
                    break;
                }
                case 8: {
                    // Booleans travel as ints; any non-zero value means true.
                    int result = copyFile(data.readString(), data.readString(), data.readInt() != 0, data.readInt() != 0, data.readLong(), data.readLong());
                    reply.writeNoException();
                    reply.writeInt(result);
                    break;
                }
                case 9: {
                    String[] filelist = data.createStringArray();
                    int result = executeAction(filelist, data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeStringArray(filelist);
                    break;
                }
                case 10: {
                    Bitmap result = getThumbnail(data.readString());
                    reply.writeNoException();
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    break;
                }
                case 11:
                case 14: {
                    String path = data.readString();
                    // Codes 11 and 14 both take one path and return one string.
                    String result = code == 11 ? getLocalPath(path) : disconnect(path);
                    reply.writeNoException();
                    reply.writeString(result);
                    break;
                }
                case 12:
                    setCancelled(data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    break;
                case 13:
                    // A null binder gives a null callback from asInterface.
                    setCallbacks(IRemoteProgressCallback.Stub.asInterface(data.readStrongBinder()),
                            IRemoteDialogCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                case 15:
                    applySetting(data.readString(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    break;
                case 16: {
                    IRemoteCopyCallback result = createCopyCallback(data.readString());
                    reply.writeNoException();
                    reply.writeStrongBinder(result != null ? result.asBinder() : null);
                    break;
                }
                case 17: {
                    IRemoteCopyCallback source = IRemoteCopyCallback.Stub.asInterface(data.readStrongBinder());
                    int result = uploadWithCallback(source, data.readString(), data.readInt(), data.readLong(), data.readLong());
                    reply.writeNoException();
                    reply.writeInt(result);
                    break;
                }
                case 18: {
                    String result = getExportName(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    break;
                }
            }
            return true;
        }
    }
}
