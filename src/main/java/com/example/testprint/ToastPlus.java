/*
 * Exposes a uni-app module that lets JavaScript pick a Bluetooth label printer, connect to it
 * through a bound PosprinterService, and send print jobs built with the SDK's TSC command
 * builders. The picker (selBt or testA) shows bonded and discovered devices and hands the tapped
 * device's MAC to the JS callback; lianjie then binds the service and, once bound, connects to
 * that MAC and sets the static ISCONNECT flag. Each print method checks ISCONNECT and gives the
 * static myBinder a ProcessData that returns command byte arrays in page order, plus a
 * TaskCallback that reports the outcome. myBinder, ISCONNECT and mSerconnection are static, so
 * they outlive one module instance. The callbacks field is overwritten by each JS call.
 */
package com.example.testprint;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.FileUtils;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.posprinter.posprinterface.IMyBinder;
import net.posprinter.posprinterface.ProcessData;
import net.posprinter.posprinterface.StatusCallBack;
import net.posprinter.posprinterface.TaskCallback;
import net.posprinter.service.PosprinterService;
import net.posprinter.utils.BitmapProcess;
import net.posprinter.utils.BitmapToByteData;
import net.posprinter.utils.DataForSendToPrinterTSC;

public class ToastPlus extends UniModule {
    /**
     * Log tag for this class's Log.e calls; the print methods log their whole options object under
     * it.
     */
    String TAG = "TestModule";
    /**
     * Rows for bonded devices, each "name\naddress" or the single placeholder row, backing
     * BtBoundAdapter. findAvailableDevice clears and refills it. The tap handler takes the row's
     * last 17 characters as the MAC, so every real row must end with the address.
     */
    private List<String> btList=new ArrayList<String>();
    /**
     * Set only in setBluetooth; showBluetoothList, findAvailableDevice and the tap handlers read
     * it and assume that call has run.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Holds whichever dialog body was inflated last: the printer list (printer_list) or an image
     * preview (img_box). showFile and printImgNew overwrite the reference the picker set.
     */
    private View BtDialogView;
    /**
     * The dialog most recently shown by this instance; the picker's tap handlers cancel whatever
     * dialog is stored here at tap time.
     */
    private AlertDialog btdialog;
    /**
     * Both adapters wrap the btList and btFoundList objects themselves, so changes to those lists
     * show up after notifyDataSetChanged.
     */
    private ArrayAdapter<String> BtFoundAdapter,BtBoundAdapter;
    private Button btScan;
    /**
     * Section of the picker holding the found-devices list; btn_scan makes it visible.
     */
    private LinearLayout ll_BtFound;
    /**
     * Receiver registered for ACTION_FOUND and ACTION_DISCOVERY_FINISHED; showBluetoothList
     * unregisters the previous one before storing a new one, so at most one stays registered per
     * instance.
     */
    private DeviceReceiver BtReceiver;
    private ListView BtFoundLv,BtBoundLv;
    /**
     * Rows for devices reported by DeviceReceiver. The found-list tap handler also reads the last
     * 17 characters as the MAC, so rows added here must end with the address.
     */
    private ArrayList<String> btFoundList=new ArrayList<String>();

    /**
     * Link to the printer service, set in the onServiceConnected of the serviceConnection or
     * connectBT connection. ISCONNECT becomes true only inside connectBT after this is assigned,
     * so the print methods touch it only after it is set.
     */
    private static IMyBinder myBinder;
    /**
     * Set true when ConnectBtPort succeeds and false when it fails or a disconnect succeeds.
     * Shared by every module instance, so getISCONNECT and every print method see one value for
     * the whole process.
     */
    public static boolean ISCONNECT = false;
    /**
     * Only onActivityResult compares against this. setBluetooth starts its enable-Bluetooth
     * request with code 1, so that result takes the super branch.
     */
    public static int REQUEST_CODE = 1000;
    /**
     * The last ServiceConnection built by serviceConnection or connectBT; each call replaces it.
     * The constructor and onActivityCreate bind with whatever is stored here.
     */
    private static ServiceConnection mSerconnection;




    public ToastPlus() {
    }
    /**
     * mUniSDKInstance is stored first because the Intent and bindService both read its context.
     */
    public ToastPlus(UniSDKInstance uniSDKInstance, AbsVContainer absVContainer, AbsComponentData absComponentData) {
        this.mUniSDKInstance = uniSDKInstance;
        Intent intent = new Intent(mUniSDKInstance.getContext(), PosprinterService.class);
        // Binds with whatever service connection is currently stored in the static field; none is
        // stored before serviceConnection or lianjie.
        if (mSerconnection != null) {
            this.mUniSDKInstance.getContext().bindService(intent, mSerconnection, Context.BIND_AUTO_CREATE);
        }
    }
    @Override
    public void onActivityCreate() {
        Intent intent = new Intent(mUniSDKInstance.getContext(), PosprinterService.class);
        // Nothing to rebind before serviceConnection or lianjie has stored a connection.
        if (mSerconnection != null) {
            this.mUniSDKInstance.getContext().bindService(intent, mSerconnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Answers {"code":"success"} whatever the options; options are only logged. Without a callback
     * it does nothing.
     */
    @UniJSMethod(uiThread=true)
    public void testAsyncFunc(JSONObject options, UniJSCallback callback) {
        Log.e(TAG, "testAsyncFunc--" + options);
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("code", "success");
            callback.invoke(data);
        }

    }

    /**
     * Same steps as selBt: the callback is stored in callbacks before setBluetooth, because
     * setDeviceListener copies callbacks when the list opens and later hands it the tapped MAC.
     */
    @UniJSMethod(uiThread=true)
    public void testA(String options, UniJSCallback callback) {
        Log.e(TAG, "testAsyncFunc--" + options);
        if (callback != null) {
            callbacks = callback;
            setBluetooth();
        }

    }
    //callbacks 接收蓝牙地址或连接、打印结果
    public UniJSCallback callbacks;
    /**
     * Builds one label from JSON options: sizeBymm {m,n}, gapBymm {m,n}, direction {n}, optional
     * reference {x,y}, the arrays bar, qrCode, text, block and block1, and print {m, optional n}.
     * direction, print and all five arrays must be present, even empty, because their results are
     * used without a null check. Missing numeric fields read as 0 through fastjson's getIntValue.
     */
    @UniJSMethod(uiThread=true)
    public void print(JSONObject options, UniJSCallback callback) {
        Log.e (TAG, "print--" + options);
        if (callback != null) {
            // Every JS entry point overwrites this one shared field; the task callbacks below answer
            // the callback passed to this call, whatever is stored here by the time they fire.
            callbacks=callback;
            // Nothing is sent and the connect-first message is returned when no Bluetooth
            // connection is up.
            if (ISCONNECT) {
                // The byte list is built inside processDataBeforeSend rather than here, so options
                // are read when the binder asks for the data. The TaskCallback answers this call's
                // callback with the localized send_success or send_failed string.
                myBinder.WriteSendData(new TaskCallback() {
                    @Override
                    public void OnSucceed() {
                        callback.invoke(mUniSDKInstance.getContext().getString(R.string.send_success));
                    }

                    @Override
                    public void OnFailed() {
                        callback.invoke(mUniSDKInstance.getContext().getString(R.string.send_failed));
                    }
                }, new ProcessData() {
                    @Override
                    public List <byte[]> processDataBeforeSend() {
                        // Order matters: page size and gap come first, cls next, then direction
                        // and reference, then the drawing commands, and print last so it covers
                        // everything drawn before it.
                        List <byte[]> data = new ArrayList <>();
                        JSONObject sizeBymm = options.getJSONObject("sizeBymm");
                        // Floats in millimetres; for example m=50, n=30 gives the 50 by 30 label
                        // that print2 hardcodes.
                        data.add(DataForSendToPrinterTSC.sizeBymm(sizeBymm.getFloat("m"),sizeBymm.getFloat("n")));
                        JSONObject gapBymm = options.getJSONObject("gapBymm");
                        data.add(DataForSendToPrinterTSC.gapBymm(gapBymm.getFloat("m"),gapBymm.getFloat("n")));
                        data.add (DataForSendToPrinterTSC.cls ());
                        data.add(DataForSendToPrinterTSC.direction(options.getJSONObject("direction").getIntValue("n")));
                        // reference is optional; without it no reference command is added.
                        if (options.containsKey("reference")){
                            JSONObject reference = options.getJSONObject("reference");
                            data.add(DataForSendToPrinterTSC.reference(reference.getIntValue("x"),reference.getIntValue("y")));
                        }
                        //条形码
                        JSONArray barData = options.getJSONArray("bar");
                        for (int i = 0; i < barData.size(); i++) {
                            JSONObject bar = barData.getJSONObject(i);
                            // The height is read from the key "heigth" exactly as spelled here, so
                            // JS must send that key; any other spelling reads as 0.
                            data.add(DataForSendToPrinterTSC.bar(bar.getIntValue("x"),bar.getIntValue("y"),bar.getIntValue("width"),bar.getIntValue("heigth")));
                        }
                        //二维码
                        JSONArray qrCodeData = options.getJSONArray("qrCode");
                        for (int i = 0; i < qrCodeData.size(); i++) {
                            JSONObject qrCode = qrCodeData.getJSONObject(i);
                            // The four string parameters pass through unchanged; print1 shows a
                            // working set: eccLevel "M", cellWidth 3, mode "A", rotation 0, model
                            // "M1", mask "S3".
                            data.add(DataForSendToPrinterTSC.qrCode(qrCode.getIntValue("x"),qrCode.getIntValue("y"),qrCode.getString("eccLevel"),qrCode.getIntValue("cellWidth"),qrCode.getString("mode"),qrCode.getIntValue("rotation"),qrCode.getString("model"),qrCode.getString("mask"),qrCode.getString("content")));
                        }
                        //TEXT
                        JSONArray textData = options.getJSONArray("text");
                        for (int i = 0; i < textData.size(); i++) {
                            JSONObject text = textData.getJSONObject(i);
                            // Example from print1: x=220, y=10, font "TSS24.BF2", rotation 0, both
                            // multiplications 1.
                            data.add(DataForSendToPrinterTSC.text(text.getIntValue("x"),text.getIntValue("y"),text.getString("font"),text.getIntValue("rotation"),text.getIntValue("x_multiplication"),text.getIntValue("y_multiplication"),text.getString("content")));
                        }
                        //BLOCK 1
                        JSONArray blockData = options.getJSONArray("block");
                        for (int i = 0; i < blockData.size(); i++) {
                            JSONObject block = blockData.getJSONObject(i);
                            // Entries in "block" use the nine-argument block form.
                            data.add(DataForSendToPrinterTSC.block(block.getIntValue("x"),block.getIntValue("y"),block.getIntValue("width"),block.getIntValue("height"),block.getString("font"),block.getIntValue("rotation"),block.getIntValue("x_multiplication"),block.getIntValue("y_multiplication"),block.getString("content")));
                        }
                        //BLOCK 2
                        JSONArray blockData1 = options.getJSONArray("block1");
                        for (int i = 0; i < blockData1.size(); i++) {
                            JSONObject block1 = blockData1.getJSONObject(i);
                            // Entries in "block1" use the longer block form that also takes space
                            // and alignment.
                            data.add(DataForSendToPrinterTSC.block(block1.getIntValue("x"),block1.getIntValue("y"),block1.getIntValue("width"),block1.getIntValue("height"),block1.getString("font"),block1.getIntValue("rotation"),block1.getIntValue("x_multiplication"),block1.getIntValue("y_multiplication"),block1.getIntValue("space"),block1.getIntValue("alignment"),block1.getString("content")));
                        }
                        JSONObject printData = options.getJSONObject("print");
                        // With n present the two-argument print is sent; otherwise only m is
                        // passed, as in print(1) used by the fixed demos.
                        if (printData.containsKey("n")){
                            data.add(DataForSendToPrinterTSC.print(printData.getIntValue("m"),printData.getIntValue("n")));
                        }else {
                            data.add(DataForSendToPrinterTSC.print(printData.getIntValue("m")));
                        }

                        return data;
                    }
                });
            }else {
                callback.invoke("请先连接设备");
            }

        }
    }

    /**
     * Prints images only, on a label set up like print's, and ends with a fixed print(1) without
     * reading options.print. Each bitmap entry needs the strings base64, bmpType, alignType and
     * funcName to be present, even if empty, because equals is called on them.
     */
    @UniJSMethod(uiThread=false)
    public void printImg(JSONObject options, UniJSCallback callback) {
        Log.e (TAG, "print1--" + options);
        if (callback != null) {
            callbacks=callback;
            if (ISCONNECT) {
                myBinder.WriteSendData(new TaskCallback() {
                    @Override
                    public void OnSucceed() {
                        callback.invoke(mUniSDKInstance.getContext().getString(R.string.send_success));
                    }

                    @Override
                    public void OnFailed() {
                        callback.invoke(mUniSDKInstance.getContext().getString(R.string.send_failed));
                    }
                }, new ProcessData() {
                    @Override
                    public List <byte[]> processDataBeforeSend() {
                        List <byte[]> data = new ArrayList <>();

                        JSONObject sizeBymm = options.getJSONObject("sizeBymm");
                        data.add(DataForSendToPrinterTSC.sizeBymm(sizeBymm.getFloat("m"),sizeBymm.getFloat("n")));
                        JSONObject gapBymm = options.getJSONObject("gapBymm");
                        data.add(DataForSendToPrinterTSC.gapBymm(gapBymm.getFloat("m"),gapBymm.getFloat("n")));
                        data.add (DataForSendToPrinterTSC.cls ());
                        data.add(DataForSendToPrinterTSC.direction(options.getJSONObject("direction").getIntValue("n")));
                        if (options.containsKey("reference")){
                            JSONObject reference = options.getJSONObject("reference");
                            data.add(DataForSendToPrinterTSC.reference(reference.getIntValue("x"),reference.getIntValue("y")));
                        }
                        // A job without a "bitmap" array still sends the page setup and print(1):
                        // a blank label.
                        if (options.containsKey("bitmap")){
                            JSONArray bitmapData = options.getJSONArray("bitmap");
                            for (int i = 0; i < bitmapData.size(); i++) {
                                JSONObject bitmap = bitmapData.getJSONObject(i);
                                Bitmap bmp=null;
                                // A non-empty base64 selects a decoded image; an empty one selects
                                // the file-path route at the else branch.
                                if (!bitmap.getString("base64").equals("")){
                                    try {
                                        // isLocal==1 ignores the base64 content and uses the
                                        // bundled drawable test6, scaled to width 350.
                                        if (bitmap.getIntValue("isLocal")==1){
                                            bmp=BitmapFactory.decodeResource(mUniSDKInstance.getContext().getResources(), R.drawable.test6);
                                            bmp = BitmapProcess.compressBmpByYourWidth(bmp, 350);
                                            if (bitmap.getIntValue("getGreyBitmap")==1){
                                                bmp = BitmapToByteData.getGreyBitmap(bmp);
                                            }
                                        }else {
                                            // Expects a data URL and decodes only what follows the
                                            // first comma; for "data:image/png;base64,iVBOR..." it
                                            // decodes "iVBOR...". A string without a comma throws
                                            // here and is caught below.
                                            byte[] imgData = Base64.decode(bitmap.getString("base64").split(",")[1], Base64.DEFAULT);
                                            bmp = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
                                            if (bitmap.getIntValue("getGreyBitmap")==1){
                                                bmp = BitmapToByteData.getGreyBitmap(bmp);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        bmp = null;
                                    }
                                    // bmpType and alignType stay null for any name other than the
                                    // three listed.
                                    BitmapToByteData.BmpType bmpType = null;
                                    if (bitmap.getString("bmpType").equals("Dithering")){
                                        bmpType= BitmapToByteData.BmpType.Dithering;
                                    }else if (bitmap.getString("bmpType").equals("Grey")){
                                        bmpType= BitmapToByteData.BmpType.Grey;
                                    }else if (bitmap.getString("bmpType").equals("Threshold")){
                                        bmpType= BitmapToByteData.BmpType.Threshold;
                                    }
                                    BitmapToByteData.AlignType alignType = null;
                                    if (bitmap.getString("alignType").equals("Left")){
                                        alignType = BitmapToByteData.AlignType.Left;
                                    }else if (bitmap.getString("alignType").equals("Center")){
                                        alignType = BitmapToByteData.AlignType.Center;
                                    }else if (bitmap.getString("alignType").equals("Right")){
                                        alignType = BitmapToByteData.AlignType.Right;
                                    }
                                    // funcName chooses the encoder: "bitmap" places the image at
                                    // x,y with mode; the raster form also uses m, alignType and
                                    // pagewidth; "baBmpToSendData" uses m. Any other name adds no
                                    // command for this entry.
                                    if (bitmap.getString("funcName").equals("bitmap")){
                                        data.add(DataForSendToPrinterTSC.bitmap(bitmap.getIntValue("x"),bitmap.getIntValue("y"),bitmap.getIntValue("mode"),bmp,bmpType));
                                    }else if (bitmap.getString("funcName").equals("downLoadBmpToSendTSCData")){
                                        data.add(BitmapToByteData.downLoadBmpToSendTSCData(bmp,bmpType));
                                    }else if (bitmap.getString("funcName").equals("baBmpToSendData")){
                                        data.add(BitmapToByteData.baBmpToSendData(bitmap.getIntValue("m"),bmp,bmpType));
                                    }else if (bitmap.getString("funcName").equals("rasterBmpToSendData")){
                                        data.add(BitmapToByteData.rasterBmpToSendData (bitmap.getIntValue("m"),bmp,bmpType,alignType,bitmap.getIntValue("pagewidth")));
                                    }else if (bitmap.getString("funcName").equals("downLoadBmpToSendData")){
                                        data.add(BitmapToByteData.downLoadBmpToSendData(bmp,bmpType));
                                    }
                                }else {
                                    // With an empty base64 the "bitmap" key holds a file path:
                                    // imageToBase64 reads the whole file to Base64 and it is
                                    // decoded straight back into bytes. Any failure leaves value
                                    // null, and the entry is still sent as a Threshold bitmap at
                                    // x,y with mode.
                                    Bitmap value=null;
                                    try {
                                        byte[] imgData = Base64.decode(imageToBase64(bitmap.getString("bitmap")+""), Base64.DEFAULT);
                                        value = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    data.add(DataForSendToPrinterTSC.bitmap(bitmap.getIntValue("x"),bitmap.getIntValue("y"),bitmap.getIntValue("mode"),value,BitmapToByteData.BmpType.Threshold));
                                }
                            }

                        }
                        data.add(DataForSendToPrinterTSC.print (1));

                        return data;
                    }
                });
            }else {
                callback.invoke("请先连接设备");
            }

        }
    }
    /**
     * Reads every byte from the URL into memory, then decodes it. Returns null when the stream
     * fails with an IOException or the bytes don't decode. The read runs on the calling thread.
     */
    public Bitmap GetLocalOrNetBitmap(String url)
    {
        Bitmap bitmap = null;
        InputStream in = null;
        BufferedOutputStream out = null;
        try
        {
            in = new BufferedInputStream(new URL(url).openStream(), 100);
            // out only wraps this in-memory stream, so closing in is enough to release the
            // connection.
            final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
            out = new BufferedOutputStream(dataStream, 100);
            FileUtils.copy(in, out);
            // The flush moves the last bytes out of out's 100-byte buffer; without it toByteArray
            // can miss the tail of the image.
            out.flush();
            final byte[] data=dataStream.toByteArray();
            bitmap= BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (in != null) in.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return bitmap;
    }


    @UniJSMethod(uiThread=true)
    public void showFile(final String file, UniJSCallback callback) {
        BitmapFactory.decodeFile(file);
        FileInputStream fIs = null;
        try {
            fIs = new FileInputStream(file.replace("file://",""));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        Bitmap bm= BitmapFactory.decodeStream(fIs);
        if (fIs != null) {
            try {
                fIs.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Uses the same BtDialogView and btdialog fields as the printer picker, replacing the
        // references the picker set.
        BtDialogView = LayoutInflater.from(mUniSDKInstance.getContext()).inflate(R.layout.img_box, null);
        ImageView imageView = BtDialogView.findViewById(R.id.imageView);
        // Minimum size of 300 by 200 so the dialog has room even when the bitmap is small or
        // missing.
        imageView.setMinimumWidth(300);
        imageView.setMinimumHeight(200);
        imageView.setImageBitmap (bm);
        btdialog = new AlertDialog.Builder(mUniSDKInstance.getContext())
                .setTitle("IMG")
                .setView(BtDialogView).create();
        btdialog.show();
    }


// 以下蓝牙模块
    @UniJSMethod(uiThread=true)
    public void selBt(String options, UniJSCallback callback) {
        Log.e(TAG, "testAsyncFunc--" + options);
        if (callback != null) {
             callbacks = callback;
            setBluetooth();
        }
    }
    /**
     * Connects to the given MAC. The answer arrives on the callback only after the service binds:
     * true or false from ConnectBtPort, or "没有找到蓝牙地址" (no Bluetooth address found) when the
     * trimmed MAC is empty.
     */
    @UniJSMethod(uiThread=false)
    public void lianjie(String mac, UniJSCallback callback) {
        Log.e(TAG, "lianjie--" + mac);
        if (callback != null) {
            callbacks = callback;
            connectBT (mac);
        }
    }
    /**
     * Reports true at once when nothing is connected. Otherwise the library's result decides:
     * success clears ISCONNECT and reports true; failure leaves it true and reports false.
     */
    @UniJSMethod(uiThread=false)
    public void disConnect(UniJSCallback callback) {
        if (callback != null) {
            callbacks = callback;
            if (ISCONNECT){
                myBinder.DisconnectCurrentPort(new TaskCallback() {
                    @Override
                    public void OnSucceed() {
                        ISCONNECT=false;
                        callback.invoke (true);
                    }

                    @Override
                    public void OnFailed() {
                        ISCONNECT=true;
                        callback.invoke (false);
                    }
                });
            }else {
                callback.invoke (true);
            }
        }
    }
    /**
     * Reports the process-wide flag, so a connection made through another module instance counts
     * too.
     */
    @UniJSMethod(uiThread=false)
    public void getISCONNECT(UniJSCallback callback) {
        if (callback != null) {
            callbacks = callback;
            callbacks.invoke (ISCONNECT);
        }
    }
    /**
     * Like printDataNew, but it also places decoded images, each drawn before the bars, codes and
     * text. Images are decoded up front, before the connection or callback is checked, so the
     * isShowImg preview appears even when nothing is sent. Every image is scaled to its entry's
     * pagewidth.
     */
    @UniJSMethod(uiThread=true)
    public void printImgNew(JSONObject options, UniJSCallback callback) {
        Log.e (TAG, "print--" + options);
        List<Bitmap> bmps = new ArrayList<>();
        if (options.containsKey("bitmap")){
            JSONArray bitmapData = options.getJSONArray("bitmap");
            // Each entry's image is kept at the entry's index in bmps (null when it has no
            // base64 or fails to decode), and the send loop below draws it at that entry's place.
            for (int i = 0; i < bitmapData.size(); i++) {
                JSONObject bitmap = bitmapData.getJSONObject(i);
                Bitmap bmp = null;
                // With isLocal==1 the base64 content is ignored and the bundled drawable test6 is
                // used, scaled to pagewidth.
                if (!bitmap.getString("base64").equals("")){
                    try {
                        if (bitmap.getIntValue("isLocal")==1){
                            bmp = BitmapProcess.compressBmpByYourWidth(BitmapFactory.decodeResource(mUniSDKInstance.getContext().getResources(), R.drawable.test6), bitmap.getIntValue("pagewidth"));
                        }else {
                            // Same data-URL handling as printImg: only the text after the first
                            // comma is decoded, and a missing comma throws. The exception is
                            // caught below and the slot stays null.
                            byte[] imgData = Base64.decode(bitmap.getString("base64").split(",")[1], Base64.DEFAULT);
                            BitmapFactory.Options opt = new BitmapFactory.Options();
                            opt.inMutable = true;
                            bmp = BitmapProcess.compressBmpByYourWidth(BitmapFactory.decodeByteArray(imgData, 0, imgData.length,opt), bitmap.getIntValue("pagewidth"));

                            // Preview only for remote images with isShowImg 1. Each such entry
                            // opens its own dialog, and btdialog keeps the last one.
                            if (bitmap.containsKey("isShowImg")&&bitmap.getIntValue("isShowImg")==1){
                                BtDialogView = LayoutInflater.from(mUniSDKInstance.getContext()).inflate(R.layout.img_box, null);
                                ImageView imageView = BtDialogView.findViewById(R.id.imageView);
                                imageView.setImageBitmap (bmp);
                                btdialog = new AlertDialog.Builder(mUniSDKInstance.getContext())
                                        .setTitle("IMG")
                                        .setView(BtDialogView).create();
                                btdialog.show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                bmps.add(bmp);
            }
        }
        if (callback != null) {
            callbacks=callback;
            if (ISCONNECT) {
                myBinder.WriteSendData(new TaskCallback() {
                    @Override
                    public void OnSucceed() {
                        callback.invoke(true);
                    }

                    @Override
                    public void OnFailed() {
                        callback.invoke(false);
                    }
                }, new ProcessData() {
                    @Override
                    public List <byte[]> processDataBeforeSend() {
                        List <byte[]> data = new ArrayList <>();
                        // Each pass appends a complete label (setup, cls, drawings, print), so
                        // sendTotalCount=3 sends three labels in one write. A value of 0 or below
                        // sends an empty list.
                        int sendTotalCount = 1;
                        if (options.containsKey("sendTotalCount")) {
                            sendTotalCount = options.getIntValue("sendTotalCount");
                        }
                        for (int k = 0; k < sendTotalCount; k++) {
                            JSONObject sizeBymm = options.getJSONObject("sizeBymm");
                            data.add(DataForSendToPrinterTSC.sizeBymm(sizeBymm.getFloat("m"),sizeBymm.getFloat("n")));
                            JSONObject gapBymm = options.getJSONObject("gapBymm");
                            data.add(DataForSendToPrinterTSC.gapBymm(gapBymm.getFloat("m"),gapBymm.getFloat("n")));
                            data.add (DataForSendToPrinterTSC.cls ());
                            if (options.containsKey("reference")){
                                JSONObject reference = options.getJSONObject("reference");
                                data.add(DataForSendToPrinterTSC.reference(reference.getIntValue("x"),reference.getIntValue("y")));
                            }
                            if (options.containsKey("bitmap")){
                                JSONArray bitmapData = options.getJSONArray("bitmap");
                                for (int i = 0; i < bitmapData.size(); i++) {
                                    JSONObject bitmap = bitmapData.getJSONObject(i);
                                    // Entries with an empty base64 send nothing, but they still
                                    // hold their index, so bmps.get(i) stays matched to entry i.
                                    if (!bitmap.getString("base64").equals("")){
                                        BitmapToByteData.BmpType bmpType = null;
                                        // The try covers one entry: an exception drops only that
                                        // image's command and the rest of the label is still
                                        // built.
                                        try {
                                            if (bitmap.getString("bmpType").equals("Dithering")){
                                                bmpType= BitmapToByteData.BmpType.Dithering;
                                            }else if (bitmap.getString("bmpType").equals("Grey")){
                                                bmpType= BitmapToByteData.BmpType.Grey;
                                            }else if (bitmap.getString("bmpType").equals("Threshold")){
                                                bmpType= BitmapToByteData.BmpType.Threshold;
                                            }
                                            data.add(DataForSendToPrinterTSC.bitmap(bitmap.getIntValue("x"),bitmap.getIntValue("y"),bitmap.getIntValue("mode"), bmps.get(i),bmpType));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                }
                            }

                            //条形码
                            JSONArray barData = options.getJSONArray("bar");
                            for (int i = 0; i < barData.size(); i++) {
                                JSONObject bar = barData.getJSONObject(i);
                                data.add(DataForSendToPrinterTSC.bar(bar.getIntValue("x"),bar.getIntValue("y"),bar.getIntValue("width"),bar.getIntValue("heigth")));
                            }
                            //二维码
                            JSONArray qrCodeData = options.getJSONArray("qrCode");
                            for (int i = 0; i < qrCodeData.size(); i++) {
                                JSONObject qrCode = qrCodeData.getJSONObject(i);
                                data.add(DataForSendToPrinterTSC.qrCode(qrCode.getIntValue("x"),qrCode.getIntValue("y"),qrCode.getString("eccLevel"),qrCode.getIntValue("cellWidth"),qrCode.getString("mode"),qrCode.getIntValue("rotation"),qrCode.getString("model"),qrCode.getString("mask"),qrCode.getString("content")));
                            }
                            //TEXT
                            JSONArray textData = options.getJSONArray("text");
                            for (int i = 0; i < textData.size(); i++) {
                                JSONObject text = textData.getJSONObject(i);
                                data.add(DataForSendToPrinterTSC.text(text.getIntValue("x"),text.getIntValue("y"),text.getString("font"),text.getIntValue("rotation"),text.getIntValue("x_multiplication"),text.getIntValue("y_multiplication"),text.getString("content")));
                            }
                            //BLOCK 1
                            JSONArray blockData = options.getJSONArray("block");
                            for (int i = 0; i < blockData.size(); i++) {
                                JSONObject block = blockData.getJSONObject(i);
                                data.add(DataForSendToPrinterTSC.block(block.getIntValue("x"),block.getIntValue("y"),block.getIntValue("width"),block.getIntValue("height"),block.getString("font"),block.getIntValue("rotation"),block.getIntValue("x_multiplication"),block.getIntValue("y_multiplication"),block.getString("content")));
                            }
                            //BLOCK 2
                            JSONArray blockData1 = options.getJSONArray("block1");
                            for (int i = 0; i < blockData1.size(); i++) {
                                JSONObject block1 = blockData1.getJSONObject(i);
                                data.add(DataForSendToPrinterTSC.block(block1.getIntValue("x"),block1.getIntValue("y"),block1.getIntValue("width"),block1.getIntValue("height"),block1.getString("font"),block1.getIntValue("rotation"),block1.getIntValue("x_multiplication"),block1.getIntValue("y_multiplication"),block1.getIntValue("space"),block1.getIntValue("alignment"),block1.getString("content")));
                            }
                            JSONObject printData = options.getJSONObject("print");
                            if (printData.containsKey("n")){
                                data.add(DataForSendToPrinterTSC.print(printData.getIntValue("m"),printData.getIntValue("n")));
                            }else {
                                data.add(DataForSendToPrinterTSC.print(printData.getIntValue("m")));
                            }
                        }



                        return data;
                    }
                });
            }else {
                callback.invoke("请先连接设备");
            }

        }
    }
    /**
     * Text-and-code label like print, without the direction command, repeated sendTotalCount times
     * (default 1). It reports true or false instead of the localized strings.
     */
    @UniJSMethod(uiThread=false)
    public void printDataNew(JSONObject options, UniJSCallback callback) {
        Log.e (TAG, "print--" + options);
        if (callback != null) {
            callbacks=callback;
            if (ISCONNECT) {
                myBinder.WriteSendData(new TaskCallback() {
                    @Override
                    public void OnSucceed() {
                        callback.invoke(true);
                    }

                    @Override
                    public void OnFailed() {
                        callback.invoke(false);
                    }
                }, new ProcessData() {
                    @Override
                    public List <byte[]> processDataBeforeSend() {
                        List <byte[]> data = new ArrayList <>();
                        int sendTotalCount=1;
                        if (options.containsKey("sendTotalCount")){
                            sendTotalCount = options.getIntValue("sendTotalCount");
                        }
                        for (int k = 0; k < sendTotalCount; k++) {
                            JSONObject sizeBymm = options.getJSONObject("sizeBymm");
                            data.add(DataForSendToPrinterTSC.sizeBymm(sizeBymm.getFloat("m"),sizeBymm.getFloat("n")));
                            JSONObject gapBymm = options.getJSONObject("gapBymm");
                            data.add(DataForSendToPrinterTSC.gapBymm(gapBymm.getFloat("m"),gapBymm.getFloat("n")));
                            data.add (DataForSendToPrinterTSC.cls ());
                            if (options.containsKey("reference")){
                                JSONObject reference = options.getJSONObject("reference");
                                data.add(DataForSendToPrinterTSC.reference(reference.getIntValue("x"),reference.getIntValue("y")));
                            }
                            //条形码
                            JSONArray barData = options.getJSONArray("bar");
                            for (int i = 0; i < barData.size(); i++) {
                                JSONObject bar = barData.getJSONObject(i);
                                data.add(DataForSendToPrinterTSC.bar(bar.getIntValue("x"),bar.getIntValue("y"),bar.getIntValue("width"),bar.getIntValue("heigth")));
                            }
                            //二维码
                            JSONArray qrCodeData = options.getJSONArray("qrCode");
                            for (int i = 0; i < qrCodeData.size(); i++) {
                                JSONObject qrCode = qrCodeData.getJSONObject(i);
                                data.add(DataForSendToPrinterTSC.qrCode(qrCode.getIntValue("x"),qrCode.getIntValue("y"),qrCode.getString("eccLevel"),qrCode.getIntValue("cellWidth"),qrCode.getString("mode"),qrCode.getIntValue("rotation"),qrCode.getString("model"),qrCode.getString("mask"),qrCode.getString("content")));
                            }
                            //TEXT
                            JSONArray textData = options.getJSONArray("text");
                            for (int i = 0; i < textData.size(); i++) {
                                JSONObject text = textData.getJSONObject(i);
                                data.add(DataForSendToPrinterTSC.text(text.getIntValue("x"),text.getIntValue("y"),text.getString("font"),text.getIntValue("rotation"),text.getIntValue("x_multiplication"),text.getIntValue("y_multiplication"),text.getString("content")));
                            }
                            //BLOCK 1
                            JSONArray blockData = options.getJSONArray("block");
                            for (int i = 0; i < blockData.size(); i++) {
                                JSONObject block = blockData.getJSONObject(i);
                                data.add(DataForSendToPrinterTSC.block(block.getIntValue("x"),block.getIntValue("y"),block.getIntValue("width"),block.getIntValue("height"),block.getString("font"),block.getIntValue("rotation"),block.getIntValue("x_multiplication"),block.getIntValue("y_multiplication"),block.getString("content")));
                            }
                            //BLOCK 2
                            JSONArray blockData1 = options.getJSONArray("block1");
                            for (int i = 0; i < blockData1.size(); i++) {
                                JSONObject block1 = blockData1.getJSONObject(i);
                                data.add(DataForSendToPrinterTSC.block(block1.getIntValue("x"),block1.getIntValue("y"),block1.getIntValue("width"),block1.getIntValue("height"),block1.getString("font"),block1.getIntValue("rotation"),block1.getIntValue("x_multiplication"),block1.getIntValue("y_multiplication"),block1.getIntValue("space"),block1.getIntValue("alignment"),block1.getString("content")));
                            }
                            JSONObject printData = options.getJSONObject("print");
                            if (printData.containsKey("n")){
                                data.add(DataForSendToPrinterTSC.print(printData.getIntValue("m"),printData.getIntValue("n")));
                            }else {
                                data.add(DataForSendToPrinterTSC.print(printData.getIntValue("m")));
                            }
                        }


                        return data;
                    }
                });
            }else {
                callback.invoke("请先连接设备");
            }

        }
    }
    @UniJSMethod(uiThread=false)
    public void printImgGF(JSONObject options, UniJSCallback callback) {
        Log.e (TAG, "print--" + options);
        // The bitmap is the bundled drawable test6 scaled to width 150, built before the
        // connection check; options are only logged.
        Bitmap bmp = BitmapProcess.compressBmpByYourWidth(BitmapFactory.decodeResource(mUniSDKInstance.getContext().getResources(), R.drawable.test6), 150);
        if (callback != null) {
            callbacks=callback;
            if (ISCONNECT) {
                myBinder.WriteSendData(new TaskCallback() {
                    @Override
                    public void OnSucceed() {
                        callback.invoke(mUniSDKInstance.getContext().getString(R.string.send_success));
                    }

                    @Override
                    public void OnFailed() {
                        callback.invoke(mUniSDKInstance.getContext().getString(R.string.send_failed));
                    }
                }, new ProcessData() {
                    @Override
                    public List <byte[]> processDataBeforeSend() {
                        List <byte[]> data = new ArrayList <>();
                        // Fixed 100 by 60 mm label with a 2/0 gap, the image at (10,10), mode 0,
                        // Threshold conversion, one print.
                        data.add(DataForSendToPrinterTSC.sizeBymm(100,60));
                        data.add(DataForSendToPrinterTSC.gapBymm(2,0));
                        data.add (DataForSendToPrinterTSC.cls ());
                            data.add(DataForSendToPrinterTSC.bitmap(10,10,0,bmp,BitmapToByteData.BmpType.Threshold));
                        data.add(DataForSendToPrinterTSC.print (1));
                        return data;
                    }
                });
            }else {
                callback.invoke("请先连接设备");
            }

        }
    }
    @UniJSMethod(uiThread=false)
    public void printImgGF1(JSONObject options, UniJSCallback callback) {
        Log.e (TAG, "print--" + options);
        // Same as printImgGF except the image is sent with Grey conversion instead of Threshold.
        Bitmap bmp = BitmapProcess.compressBmpByYourWidth(BitmapFactory.decodeResource(mUniSDKInstance.getContext().getResources(), R.drawable.test6), 150);
        if (callback != null) {
            callbacks=callback;
            if (ISCONNECT) {
                myBinder.WriteSendData(new TaskCallback() {
                    @Override
                    public void OnSucceed() {
                        callback.invoke(mUniSDKInstance.getContext().getString(R.string.send_success));
                    }

                    @Override
                    public void OnFailed() {
                        callback.invoke(mUniSDKInstance.getContext().getString(R.string.send_failed));
                    }
                }, new ProcessData() {
                    @Override
                    public List <byte[]> processDataBeforeSend() {
                        List <byte[]> data = new ArrayList <>();
                        data.add(DataForSendToPrinterTSC.sizeBymm(100,60));
                        data.add(DataForSendToPrinterTSC.gapBymm(2,0));
                        data.add (DataForSendToPrinterTSC.cls ());
                        data.add(DataForSendToPrinterTSC.bitmap(10,10,0,bmp,BitmapToByteData.BmpType.Grey));
                        data.add(DataForSendToPrinterTSC.print (1));
                        return data;
                    }
                });
            }else {
                callback.invoke("请先连接设备");
            }

        }
    }
    /**
     * Returns the file's bytes as Base64 text, or null for an empty path or any exception while
     * opening or reading. Base64.DEFAULT breaks lines in the output, which Base64.decode in
     * printImg accepts.
     */
    public  String imageToBase64(String imagePath){
        if(TextUtils.isEmpty(imagePath)){
            return null;
        }
        InputStream is = null;
        byte[] data = null;
        String result = null;
        try{
            is = new FileInputStream(imagePath);
            //创建一个字符流大小的数组。
            data = new byte[is.available()];
            //读入数组
            is.read(data);
            //用默认的编码格式进行编码
            result = Base64.encodeToString(data,Base64.DEFAULT);
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if(null !=is){
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return result;
    }
    /**
     * Fixed demo on a 110 by 60 mm label with 1.3/1.3 gap: a bar, a QR code holding "123456789",
     * and a line of text; options are only logged.
     */
    @UniJSMethod(uiThread=false)
    public void print1(JSONObject options, UniJSCallback callback) {
        Log.e (TAG, "print1--" + options);
        if (callback != null) {
            callbacks=callback;
            if (ISCONNECT) {
                myBinder.WriteSendData(new TaskCallback() {
                    @Override
                    public void OnSucceed() {
                        callback.invoke(mUniSDKInstance.getContext().getString(R.string.send_success));
                    }

                    @Override
                    public void OnFailed() {
                        callback.invoke(mUniSDKInstance.getContext().getString(R.string.send_failed));
                    }
                }, new ProcessData() {
                    @Override
                    public List <byte[]> processDataBeforeSend() {
                        List <byte[]> data = new ArrayList <>();
                        data.add(DataForSendToPrinterTSC.sizeBymm(110,60));
                        data.add(DataForSendToPrinterTSC.gapBymm(1.3,1.3));
                        data.add (DataForSendToPrinterTSC.cls ());
                        data.add(DataForSendToPrinterTSC.direction(0));
                        data.add(DataForSendToPrinterTSC.bar(10,10,200,3));
                        data.add(DataForSendToPrinterTSC.qrCode(10,45,"M",3,"A",0,"M1","S3","123456789"));
                        data.add(DataForSendToPrinterTSC.text(220,10,"TSS24.BF2",0,1,1,"这是测试文本"));
                        data.add(DataForSendToPrinterTSC.print (1));
                        return data;
                    }
                });
            }else {
                callback.invoke("请先连接设备");
            }

        }
    }
    /**
     * Fixed demo on a 50 by 30 mm label: a bar, a "128" type barcode of "abcdef12345", and a line
     * of text.
     */
    @UniJSMethod(uiThread=false)
    public void print2(JSONObject options, UniJSCallback callback) {
        Log.e (TAG, "print1--" + options);
        if (callback != null) {
            callbacks=callback;
            if (ISCONNECT) {
                myBinder.WriteSendData(new TaskCallback() {
                    @Override
                    public void OnSucceed() {
                        callback.invoke(mUniSDKInstance.getContext().getString(R.string.send_success));
                    }

                    @Override
                    public void OnFailed() {
                        callback.invoke(mUniSDKInstance.getContext().getString(R.string.send_failed));
                    }
                }, new ProcessData() {
                    @Override
                    public List <byte[]> processDataBeforeSend() {
                        List <byte[]> data = new ArrayList <>();
                        data.add(DataForSendToPrinterTSC.sizeBymm(50,30));
                        data.add(DataForSendToPrinterTSC.gapBymm(2,0));
                        data.add (DataForSendToPrinterTSC.cls ());
                        data.add(DataForSendToPrinterTSC.direction(0));
                        data.add(DataForSendToPrinterTSC.bar(10,10,200,3));
                        data.add(DataForSendToPrinterTSC.barCode(10,45,"128",100,1,0,2,2,"abcdef12345"));
                        data.add(DataForSendToPrinterTSC.text(220,10,"TSS24.BF2",0,1,1,"这是测试文本"));
                        data.add(DataForSendToPrinterTSC.print (1));
                        return data;
                    }
                });
            }else {
                callback.invoke("请先连接设备");
            }

        }
    }
    /**
     * Same as print1's content on a 50 by 30 mm label, with a second text line at (320,110).
     */
    @UniJSMethod(uiThread=false)
    public void print3(JSONObject options, UniJSCallback callback) {
        Log.e (TAG, "print1--" + options);
        if (callback != null) {
            callbacks=callback;
            if (ISCONNECT) {
                myBinder.WriteSendData(new TaskCallback() {
                    @Override
                    public void OnSucceed() {
                        callback.invoke(mUniSDKInstance.getContext().getString(R.string.send_success));
                    }

                    @Override
                    public void OnFailed() {
                        callback.invoke(mUniSDKInstance.getContext().getString(R.string.send_failed));
                    }
                }, new ProcessData() {
                    @Override
                    public List <byte[]> processDataBeforeSend() {
                        List <byte[]> data = new ArrayList <>();
                        data.add(DataForSendToPrinterTSC.sizeBymm(50,30));
                        data.add(DataForSendToPrinterTSC.gapBymm(2,0));
                        data.add (DataForSendToPrinterTSC.cls ());
                        data.add(DataForSendToPrinterTSC.direction(0));
                        data.add(DataForSendToPrinterTSC.bar(10,10,200,3));
                        data.add(DataForSendToPrinterTSC.qrCode(10,45,"M",3,"A",0,"M1","S3","123456789"));
                        data.add(DataForSendToPrinterTSC.text(220,10,"TSS24.BF2",0,1,1,"这是测试文本"));
                        data.add(DataForSendToPrinterTSC.text(320,110,"TSS24.BF2",0,1,1,"我新加了一行字"));
                        data.add(DataForSendToPrinterTSC.print (1));
                        return data;
                    }
                });
            }else {
                callback.invoke("请先连接设备");
            }
        }
    }

    //启动服务
    @UniJSMethod(uiThread=false)
    public boolean serviceConnection(UniJSCallback callback) {
        mSerconnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // invokeAndKeepAlive keeps the JS callback usable, so the same callback can
                // receive "connect" and "disconnect" each time they happen.
                callback.invokeAndKeepAlive("disconnect");
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Sets myBinder but not ISCONNECT; printing still needs lianjie to open the
                // Bluetooth port.
                myBinder = (IMyBinder) service;
                callback.invokeAndKeepAlive("connect");
            }
        };
        Intent intent = new Intent(mUniSDKInstance.getContext(), PosprinterService.class);
        ((Activity) mUniSDKInstance.getContext()).bindService(intent, mSerconnection, Context.BIND_AUTO_CREATE);//启动服务
        return true;
    }

    @UniJSMethod(uiThread = false)
    public JSONObject testSyncFunc() {
        JSONObject data = new JSONObject();
        data.put("code", "success");
        return data;
    }

    /**
     * Only results carrying REQUEST_CODE and a "respond" extra are handled here, by logging that
     * extra; everything else goes to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE && data != null && data.hasExtra("respond")) {
            Log.e (TAG, "原生页面返回----" + data.getStringExtra ("respond"));
        } else {
            super.onActivityResult (requestCode, resultCode, data);
        }
    }
    /**
     * When Bluetooth is off it only asks the user to turn it on; the picker is not shown, so JS
     * must call selBt again after enabling.
     */
    public void setBluetooth() {
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter.isEnabled()==false) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, 1);
        }else {
            showBluetoothList();
        }
    }

    /**
     * Starts discovery if none is running, builds the picker dialog with the bonded and found
     * lists, and shows it. It then registers a receiver for discovery broadcasts, wires the tap
     * handlers and fills the bonded list. The adapters must exist before setDeviceListener and
     * findAvailableDevice, which use them.
     */
    private void showBluetoothList() {
        if(!bluetoothAdapter.isDiscovering())
            bluetoothAdapter.startDiscovery();
        BtDialogView = LayoutInflater.from(mUniSDKInstance.getContext()).inflate(R.layout.printer_list, null);
        BtBoundAdapter=new ArrayAdapter <String>(mUniSDKInstance.getContext(),
                android.R.layout.simple_list_item_1, btList);
        BtBoundLv=BtDialogView.findViewById(R.id.listView1);
        btScan=BtDialogView.findViewById(R.id.btn_scan);
        ll_BtFound=BtDialogView.findViewById(R.id.ll1);
        BtFoundLv=BtDialogView.findViewById(R.id.listView2);
        BtFoundAdapter=new ArrayAdapter <String>(mUniSDKInstance.getContext(),
                android.R.layout.simple_list_item_1, btFoundList);
        BtBoundLv.setAdapter(BtBoundAdapter);
        BtFoundLv.setAdapter(BtFoundAdapter);
        btdialog = new AlertDialog.Builder(mUniSDKInstance.getContext())
                .setTitle("BLE")  .setView(BtDialogView).create();
        btdialog.show();
        // Both filters go to the same receiver: one for each device found, one for the end of the
        // scan. Each time the list is shown, a new receiver takes the place of the last one.
        if (BtReceiver != null) {
            ((Activity) mUniSDKInstance.getContext()).unregisterReceiver(BtReceiver);
        }
        BtReceiver = new DeviceReceiver(btFoundList,BtFoundAdapter,BtFoundLv);
        IntentFilter foundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        IntentFilter finishedFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        ((Activity) mUniSDKInstance.getContext()).registerReceiver(BtReceiver, foundFilter);
        ((Activity) mUniSDKInstance.getContext()).registerReceiver(BtReceiver, finishedFilter);
        // Listeners are attached after the views are looked up, and at this point callbacks still
        // holds the picker's callback.
        setDeviceListener();
        findAvailableDevice();
    }


    /**
     * 设置点击连接蓝牙响应
     */
    private void setDeviceListener(){
        // The callback of the selBt or testA call that opened this list.
        final UniJSCallback callback = callbacks;
        //连接其他蓝牙监听
        btScan.setOnClickListener(new View.OnClickListener() {
            // The scan button only reveals the found-devices section; discovery was already
            // started when the list opened.
            @Override
            public void onClick(View v) {
                ll_BtFound.setVisibility(View.VISIBLE);
            }
        });
        BtBoundLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                try{
                    // Discovery is stopped first because a running scan slows Bluetooth
                    // connections, and a device has been chosen.
                    if(bluetoothAdapter!=null&&bluetoothAdapter.isDiscovering())
                        bluetoothAdapter.cancelDiscovery();
                    String s = btList.get(position);
                    //mac地址是个固定长度的字符串，这里是截取它的mac地址
                    String mac=s.substring(s.length() - 17);
                    // The placeholder row holds no address.
                    if (!BluetoothAdapter.checkBluetoothAddress(mac))
                        return;
                    // The dialog is closed before the MAC goes to JS; the whole tap is inside a
                    // try, so a failure only logs and leaves the dialog open.
                    btdialog.cancel();
                    Log.i("TAG","mac="+mac);
                    callback.invoke(mac);
                }catch(Exception e)
                {
                    e.printStackTrace();
                }
            }

        });
        BtFoundLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                try{
                    if(bluetoothAdapter!=null&&bluetoothAdapter.isDiscovering())
                        bluetoothAdapter.cancelDiscovery();
                    // Found rows have no placeholder check; a row shorter than 17 characters
                    // throws in substring, and the catch below only logs it.
                    String s = btFoundList.get(position);
                    //mac地址是个固定长度的字符串，这里是截取它的mac地址
                    String mac=s.substring(s.length() - 17);
                    btdialog.cancel();
                    Log.i("TAG","mac="+mac);
                    callback.invoke(mac);
                }catch(Exception e)
                {
                    e.printStackTrace();
                }
            }

        });

    }
    /**
     * 将已配对的蓝牙设备名字和地址加入list显示，并没有判断是否为打印设备
     */
    private void findAvailableDevice() {
        //获取已配对设备
        Set <BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
        // The list is emptied before refilling, so opening the picker twice does not duplicate
        // bonded rows.
        btList.clear();
        if(this.bluetoothAdapter!=null&&this.bluetoothAdapter.isDiscovering()){
            this.BtBoundAdapter.notifyDataSetChanged();
        }
        //判断并显示
        if (devices.size() > 0) {
           // Each bonded device becomes "name\naddress", the format the bound-list tap handler
           // cuts the MAC from.
           for (BluetoothDevice btd : devices) {
                btList.add(btd.getName() + '\n' + btd.getAddress());
                BtBoundAdapter.notifyDataSetChanged();
            }
        } else {
            // Placeholder row when nothing is bonded; a tap on it gives no address.
            btList.add("No can be matched to use bluetooth");
            BtBoundAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Builds a new connection that captures this MAC and replaces the static one; connecting
     * happens in onServiceConnected once the service binds. Because the connection is stored in
     * mSerconnection, a later bind from the constructor or onActivityCreate uses this MAC and
     * callback.
     */
    private void connectBT(final String mac) {
        // This lianjie call's callback: the answers below may come after other calls have replaced
        // callbacks.
        final UniJSCallback callback = callbacks;
        //启动bindservice的connection对象
        mSerconnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                //服务绑定 ，获取安卓与打印机连接枢纽
                myBinder = (IMyBinder) service;
                //连接打印机
                String trimmedMac=mac.trim();
                // An all-space or empty MAC ends here with the not-found message; the port is not
                // opened.
                if (trimmedMac.equals(null)||trimmedMac.equals("")){
                    callback.invoke("没有找到蓝牙地址");
                }else {
                    // ISCONNECT is set before the result is reported, so a getISCONNECT call made
                    // from the JS callback already sees the new value.
                    myBinder.ConnectBtPort(trimmedMac, mUniSDKInstance.getContext(),
                            new TaskCallback() {
                                @Override
                                public void OnSucceed() {
                                    ISCONNECT=true;
                                    callback.invoke(ISCONNECT);
                                }
                                @Override
                                public void OnFailed() {
                                    ISCONNECT=false;
                                    callback.invoke(ISCONNECT);
                                }
                            }, new StatusCallBack() {
                                @Override
                                public void onDsiconnect() {
                                }
                            });
                }

            }
        };
        // BIND_AUTO_CREATE starts PosprinterService if it isn't running; the context must be an
        // Activity for the cast below.
        Intent intent = new Intent(mUniSDKInstance.getContext(), PosprinterService.class);
        ((Activity) mUniSDKInstance.getContext()).bindService(intent, mSerconnection, Context.BIND_AUTO_CREATE);//启动服务
    }
}
