package com.example.testprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ToastPlusTest {
    private static final String MAC = "DC:0D:30:00:12:34";
    private static final String TEST6 = "src/main/res/drawable/test6.png";
    private static final String LABEL = "{sizeBymm:{m:50,n:30.5},gapBymm:{m:2,n:0},direction:{n:1},"
            + "bar:[{x:1,y:2,width:3,heigth:4}],qrCode:[{x:5,y:6,eccLevel:'M',cellWidth:3,mode:'A',rotation:0,"
            + "model:'M2',mask:'S7',content:'q'}],text:[{x:7,y:8,font:'TSS24.BF2',rotation:0,x_multiplication:1,"
            + "y_multiplication:2,content:'品名'}],block:[{x:9,y:10,width:11,height:12,font:'F',rotation:0,"
            + "x_multiplication:1,y_multiplication:1,content:'b'}],block1:[{x:13,y:14,width:15,height:16,font:'F',"
            + "rotation:0,x_multiplication:1,y_multiplication:1,space:2,alignment:1,content:'c'}]";
    private UniHost host;

    @Before
    public void setUp() throws Exception {
        ToastPlus.ISCONNECT = false;
        Field connection = ToastPlus.class.getDeclaredField("mSerconnection");
        connection.setAccessible(true);
        connection.set(null, null);
        host = new UniHost();
    }

    private String gbk() throws Exception {
        return new String(host.printed(), Charset.forName("GBK"));
    }

    private String bytes() throws Exception {
        return new String(host.printed(), StandardCharsets.ISO_8859_1);
    }

    private static int count(String text, String part) {
        return text.split(part, -1).length - 1;
    }

    private static String dataUrl(byte[] png) {
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(png);
    }

    @Test
    public void selfTestRoundTrip() throws Exception {
        host.call("testAsyncFunc", "{}");
        assertEquals("{\"code\":\"success\"}", String.valueOf(host.answers.get(0)));
        assertEquals("{\"code\":\"success\"}", String.valueOf(host.call("testSyncFunc", null)));
    }

    @Test
    public void serviceConnectionBindsAndActivityCreateRebinds() throws Exception {
        // Before the service is started there is nothing to rebind.
        host.module.onActivityCreate();
        new ToastPlus(host.module.mUniSDKInstance, null, null);
        assertEquals(true, host.call("serviceConnection", null));
        host.module.onActivityCreate();
        new ToastPlus(host.module.mUniSDKInstance, null, null);
        host.idle();
        assertEquals(Arrays.asList("connect", "connect", "connect"), host.answers);
    }

    @Test
    public void pickBondedOrFoundPrinter() throws Exception {
        host.bluetooth(true);
        host.bonded("Printer", MAC);
        host.call("selBt", "");
        assertEquals("BLE", String.valueOf(shadowOf(host.dialog()).getTitle()));
        ListView found = host.dialog().findViewById(R.id.listView2);
        assertFalse(found.isShown());
        host.found("Other", "AA:BB:CC:DD:EE:01");
        host.found("Other", "AA:BB:CC:DD:EE:01");
        assertEquals(1, found.getAdapter().getCount());
        assertEquals("Other\nAA:BB:CC:DD:EE:01", found.getAdapter().getItem(0));
        host.tap("btn_scan", null);
        assertTrue(found.isShown());
        host.tap("listView2", 0);
        assertNull(host.dialog());
        host.call("testA", "");
        host.tap("listView1", 0);
        assertEquals(Arrays.asList("AA:BB:CC:DD:EE:01", MAC), host.answers);
    }

    @Test
    public void pickShowsPlaceholderWithNothingBonded() throws Exception {
        host.bluetooth(true);
        host.call("selBt", "");
        ListView bonded = host.dialog().findViewById(R.id.listView1);
        assertEquals("No can be matched to use bluetooth", bonded.getAdapter().getItem(0));
    }

    @Test
    public void pickWithBluetoothOffAsksToEnableIt() throws Exception {
        host.call("testA", "");
        ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started.intent.getAction());
        assertEquals(1, started.requestCode);
        assertNull(host.dialog());
    }

    @Test
    public void connectReportsStateAndDisconnects() throws Exception {
        host.call("lianjie", MAC);
        host.call("getISCONNECT", null);
        host.call("disConnect", null);
        host.call("getISCONNECT", null);
        assertEquals(Arrays.asList(true, true, true, false), host.answers);
    }

    @Test
    public void connectRejectsBlankOrMalformedMac() throws Exception {
        host.call("lianjie", "  ");
        host.call("lianjie", "not a mac");
        assertEquals(Arrays.asList("没有找到蓝牙地址", false), host.answers);
        assertFalse(ToastPlus.ISCONNECT);
    }

    @Test
    public void disconnectWhenNotConnectedIsTrue() throws Exception {
        host.call("disConnect", null);
        assertEquals(Arrays.asList(true), host.answers);
    }

    @Test
    public void printSendsLabelCommandsInOrder() throws Exception {
        host.connect(MAC);
        host.call("print", LABEL + ",reference:{x:3,y:4},print:{m:1,n:2}}");
        assertEquals("SIZE 50 mm,30.5 mm\r\nGAP 2 mm,0 mm\r\nCLS\r\nDIRECTION 1\r\nREFERENCE 3,4\r\nBAR 1,2,3,4\r\n"
                + "QRCODE 5,6,M,3,A,0,M2,S7,\"q\"\r\nTEXT 7,8,\"TSS24.BF2\",0,1,2,\"品名\"\r\n"
                + "BLOCK 9,10,11,12,\"F\",0,1,1,\"b\"\r\nBLOCK 13,14,15,16,\"F\",0,1,1,2,1,\"c\"\r\nPRINT 1,2\r\n", gbk());
        host.call("print", LABEL + ",print:{m:3}}");
        String second = gbk();
        assertFalse(second.contains("REFERENCE"));
        assertTrue(second.endsWith("\"c\"\r\nPRINT 3\r\n"));
        assertEquals(Arrays.asList("发送成功", "发送成功"), host.answers);
    }

    @Test
    public void printAnswersItsOwnCallbackWhenAnotherCallAnswersFirst() throws Exception {
        host.connect(MAC);
        CountDownLatch sending = new CountDownLatch(1);
        CountDownLatch printerReady = new CountDownLatch(1);
        shadowOf(host.socket).setOutputStream(new PipedOutputStream(new PipedInputStream()) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                sending.countDown();
                try {
                    printerReady.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        });
        Thread print = new Thread(() -> host.module.print1(new JSONObject(), host.callback()));
        print.start();
        sending.await();
        host.call("getISCONNECT", null);
        printerReady.countDown();
        print.join();
        assertEquals(Arrays.asList(true, "发送成功"), host.answers);
    }

    @Test
    public void printWithMissingKeysFails() throws Exception {
        host.connect(MAC);
        host.call("print", "{}");
        assertEquals(Arrays.asList("发送失败"), host.answers);
        assertEquals(0, host.printed().length);
    }

    @Test
    public void printWhenNotConnectedAsksToConnect() throws Exception {
        host.call("print", LABEL + ",print:{m:1}}");
        host.call("printImgNew", "{}");
        assertEquals(Arrays.asList("请先连接设备", "请先连接设备"), host.answers);
    }

    @Test
    public void printDataNewRepeatsRoundsWithoutDirection() throws Exception {
        host.connect(MAC);
        host.call("printDataNew", LABEL + ",direction:null,sendTotalCount:2,print:{m:1}}");
        String sent = gbk();
        assertEquals(2, count(sent, "SIZE 50 mm"));
        assertEquals(2, count(sent, "PRINT 1\r\n"));
        assertFalse(sent.contains("DIRECTION"));
        assertEquals(Arrays.asList(true), host.answers);
    }

    @Test
    public void printImgNewDrawsEachEntrysImageInEachRound() throws Exception {
        host.connect(MAC);
        ByteArrayOutputStream black = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB), "png", black);
        String entry = "{x:0,y:0,mode:0,bmpType:'Threshold',pagewidth:32,base64:'";
        host.call("printImgNew", "{sizeBymm:{m:40,n:30},gapBymm:{m:2,n:0},sendTotalCount:2,bar:[],qrCode:[],"
                + "text:[],block:[],block1:[],print:{m:1},bitmap:[" + entry
                + dataUrl(Files.readAllBytes(Paths.get(TEST6))) + "',isShowImg:1}," + entry + dataUrl(black.toByteArray())
                + "'}]}");
        ImageView preview = host.dialog().findViewById(R.id.imageView);
        assertEquals(32, preview.getDrawable().getIntrinsicWidth());
        String sent = bytes();
        assertEquals(2, count(sent, "BITMAP 0,0,4,24,0,"));
        assertEquals(2, count(sent, "BITMAP 0,0,4,16,0,"));
        assertEquals(2, count(sent, "PRINT 1\r\n"));
        assertEquals(Arrays.asList(true), host.answers);
    }

    @Test
    public void printImgReachesEachEncoder() throws Exception {
        host.connect(MAC);
        String[] funcNames = {"bitmap", "downLoadBmpToSendTSCData", "baBmpToSendData", "rasterBmpToSendData",
                "downLoadBmpToSendData", "unknown"};
        String[] starts = {"BITMAP 0,0,44,263,1,", "DOWNLOAD \"IMAGE.BMP\",", "\u001B3\u0018\u001B*!", "\u001Dv0!0\u0000",
                "\u001D*", "PRINT 1\r\n"};
        for (int i = 0; i < funcNames.length; i++) {
            host.call("printImg", "{sizeBymm:{m:40,n:30},gapBymm:{m:2,n:0},direction:{n:0},bitmap:[{base64:'x',"
                    + "isLocal:1,getGreyBitmap:1,bmpType:'Dithering',alignType:'Center',m:33,pagewidth:384,x:0,y:0,"
                    + "mode:1,funcName:'" + funcNames[i] + "'}]}");
            String sent = bytes();
            assertTrue(funcNames[i], sent.startsWith(starts[i], sent.indexOf("DIRECTION 0\r\n") + 13));
        }
        assertEquals(Arrays.asList("发送成功", "发送成功", "发送成功", "发送成功", "发送成功", "发送成功"), host.answers);
    }

    @Test
    public void printImgSendsFilePathEntryAsBitmap() throws Exception {
        host.connect(MAC);
        host.call("printImg", "{sizeBymm:{m:40,n:30},gapBymm:{m:2,n:0},direction:{n:0},reference:{x:1,y:1},"
                + "bitmap:[{base64:'',bitmap:'" + TEST6 + "',x:5,y:6,mode:0}]}");
        assertTrue(bytes().contains("REFERENCE 1,1\r\nBITMAP 5,6,8,48,0,"));
        assertEquals(Arrays.asList("发送成功"), host.answers);
    }

    @Test
    public void printFixedAndBundledImageLabels() throws Exception {
        host.connect(MAC);
        host.call("print1", "{}");
        assertEquals("SIZE 110 mm,60 mm\r\nGAP 1.3 mm,1.3 mm\r\nCLS\r\nDIRECTION 0\r\nBAR 10,10,200,3\r\n"
                + "QRCODE 10,45,M,3,A,0,M1,S3,\"123456789\"\r\nTEXT 220,10,\"TSS24.BF2\",0,1,1,\"这是测试文本\"\r\n"
                + "PRINT 1\r\n", gbk());
        host.call("print2", "{}");
        assertTrue(gbk().contains("GAP 2 mm,0 mm\r\nCLS\r\nDIRECTION 0\r\nBAR 10,10,200,3\r\n"
                + "BARCODE 10,45,\"128\",100,1,0,2,2,\"abcdef12345\"\r\n"));
        host.call("print3", "{}");
        assertTrue(gbk().contains("TEXT 320,110,\"TSS24.BF2\",0,1,1,\"我新加了一行字\"\r\nPRINT 1\r\n"));
        host.call("printImgGF", "{}");
        String threshold = bytes();
        assertTrue(threshold.startsWith("SIZE 100 mm,60 mm\r\nGAP 2 mm,0 mm\r\nCLS\r\nBITMAP 10,10,19,113,0,"));
        host.call("printImgGF1", "{}");
        assertTrue(bytes().contains("BITMAP 10,10,19,113,0,"));
        assertEquals(5, host.answers.size());
    }

    @Test
    public void showFileShowsThePicture() throws Exception {
        host.call("showFile", "file://" + new File(TEST6).getAbsolutePath());
        assertEquals("IMG", String.valueOf(shadowOf(host.dialog()).getTitle()));
        ImageView image = host.dialog().findViewById(R.id.imageView);
        assertEquals(64, image.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void imageHelpersReadFilesOrGiveNull() throws Exception {
        Bitmap bitmap = host.module.GetLocalOrNetBitmap(new File(TEST6).toURI().toString());
        assertEquals(48, bitmap.getHeight());
        assertNull(host.module.GetLocalOrNetBitmap("file:///no/such.png"));
        assertArrayEquals(Files.readAllBytes(Paths.get(TEST6)),
                android.util.Base64.decode(host.module.imageToBase64(TEST6), android.util.Base64.DEFAULT));
        assertNull(host.module.imageToBase64("/no/such.png"));
    }

    @Test
    public void activityResultWithRespondIsLogged() throws Exception {
        host.module.onActivityResult(ToastPlus.REQUEST_CODE, 0, null);
        host.module.onActivityResult(ToastPlus.REQUEST_CODE, -1, new Intent().putExtra("respond", "ok"));
        assertEquals("原生页面返回----ok", ShadowLog.getLogsForTag("TestModule").get(0).msg);
    }
}
