/*
 * Runs a TCP relay server with a control screen. The port comes from pz.txt on external storage.
 * An accept thread records each client in addressList, socketList and outputStreamList, which are
 * kept aligned by index under a lock on addressList. One reader thread per client cuts its stream
 * into time:/from:/to:/msg:…msgend frames and forwards each frame to the client named in to:. A
 * client that sends srv a myname: line gets that name prefixed to its entry, and the list is then
 * broadcast. Background threads change the screen only by setting pending* strings and posting
 * runnableUi, which copies them onto the views and rebuilds the client list.
 */
package com.example.mysrv;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends AppCompatActivity  {




    /**
     * Shows one row per connected client, with row i matching addressList entry i; clicking a row
     * copies that address into the send-target field.
     */
    ListView listView1 ;


    /**
     * Created in onCreate on the main thread, so runnableUi, posted from any thread, runs where
     * views may be touched.
     */
    private Handler handler = null;

    /**
     * Cached contents of pz.txt: readConfig only reads the file while this is empty, and the save
     * button keeps it equal to what it writes.
     */
    String configText = "" ;
    /**
     * Set by the stop button; the accept loop checks it after each accept returns or fails, and
     * reader threads check it after each read.
     */
    boolean serverStopped = false ;

    /**
     * Replaced on every successful startServer; closing it makes the pending accept throw, which
     * is how the stop button ends the accept loop.
     */
    ServerSocket serverSocket = null;
    EditText editText1 = null ; //port:
    EditText editText2 = null ; //发送目标地址
    EditText editText3= null ;
    EditText editText5 = null ;
    TextView textView1 = null ;
    TextView textView2 = null ;
    TextView textView3 = null ;
    TextView textView5 = null ;
    Button button1 = null ;  //启动服务器
    Button button2 = null ;  //关闭服务器
    Button button3 = null ;  //发送
    Button button5 = null ;  //保存配置

    //runnableUi
    String pendingEditText1 = "" ;
    /**
     * Text waiting for runnableUi to apply to the views; an empty string means leave that view as
     * it is.
     */
    String pendingEditText2 = "" ;
    /**
     * Unlike the others, here null means unchanged: runnableUi applies any non-null value, even an
     * empty one, once and then resets it to null, which is how the send button clears the message
     * field.
     */
    String pendingEditText3 = "" ;
    /**
     * Message log; every entry is prepended with a \r\n separator, so the newest line shows first.
     */
    String pendingEditText5 = "" ;

    String pendingTextView1 = "" ;
    String pendingTextView2 = "" ;
    String pendingTextView3 = "" ;
    String pendingTextView5 = "" ;
    String pendingStartButtonText = "" ;
    String pendingStopButtonText = "" ;
    String pendingSendButtonText = "" ;
    String pendingSaveButtonText = "" ;

    /**
     * Client addresses as ip:port, which become name-ip:port after a myname: message; index i here
     * is the same client as in socketList and outputStreamList, and this list is the lock object
     * for all three.
     */
    List<String> addressList= new ArrayList<String>();
    List<Socket> socketList= new ArrayList<Socket>();
    List<OutputStream>outputStreamList= new ArrayList<OutputStream>();

    /**
     * Rows for listView1, cleared and rebuilt from addressList on every runnableUi run.
     */
    List fruitList=new ArrayList<Fruit>(); // 创建一个list集合，元素是Fruit


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The no-argument Handler binds to the calling thread's looper, which here is the main
        // thread.
        handler = new Handler();

        new MyPermissionsUtil().checkPermissions(this,MyPermissionsUtil.permissions_storage,1);

        editText1 = findViewById(R.id.editText1);
        editText2 = findViewById(R.id.editText2);
        editText3 = findViewById(R.id.editText3);
        editText5 = findViewById(R.id.editText5);

        textView1 = findViewById(R.id.textView1);
        textView2 = findViewById(R.id.textView2);
        textView3 = findViewById(R.id.textView3);
        textView5 = findViewById(R.id.textView5);

        button1 = findViewById(R.id.button1);
        button2 = findViewById(R.id.button2);
        button3 = findViewById(R.id.button3);
        button5 = findViewById(R.id.button5);



        try {
            configText = readConfig();
            // Takes the rest of the line after the key, e.g. the config line mySrv.port:8080
            // yields 8080; when the key is missing the result is empty and the port field keeps
            // its layout value.
            pendingEditText1 = findValue("mySrv.port:", configText) ;
            if (!pendingEditText1.equals("")) {
                editText1.setText(pendingEditText1);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.out.println("***button1启动服务器**********");
        serverStopped = false ;
        // The server starts as soon as the screen is created; if startServer fails it has already
        // logged why, and the start line below is still prepended above that entry.
        startServer();
        pendingEditText5 = logTime() + " 启动服务器\r\n" + pendingEditText5 ;
        handler.post(runnableUi);




        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                System.out.println("***button1启动服务器**********");
                serverStopped = false ;
                // If the port is already bound, for example by the running server, startServer
                // logs the failure and returns before assigning serverSocket, so the running
                // server is untouched.
                startServer();
                pendingEditText5 = logTime() + " 启动服务器\r\n" + pendingEditText5 ;
                handler.post(runnableUi);
            }
        });
        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                System.out.println("***button2关闭服务器**********");
                // The flag is set before closing so that the accept thread, woken by the close,
                // finds it true at the loop test and goes on to close every client.
                serverStopped = true ;
                try {
                    if (serverSocket != null) {
                        serverSocket.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                pendingEditText5 = logTime() + " 关闭服务器\r\n" + pendingEditText5 ;
                handler.post(runnableUi);
            }
        });
        button3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                System.out.println("***button3发送**********");

                // Android forbids socket writes on the main thread, so sending happens on a new
                // thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final String toStr = editText2.getText().toString() ;
                        // Frame layout shared with the reader threads, e.g.
                        // time:…\r\nfrom:srv\r\nto:ip:40000\r\nmsg:hellomsgend\r\n; the msg text
                        // is followed directly by msgend.
                        String str = "time:" + messageTime() + "\r\n";
                        str = str + "from:srv" + "\r\n" ;
                        str = str + "to:" + toStr + "\r\n" ;
                        str = str + "msg:" + editText3.getText().toString() + "msgend\r\n";

                        try {
                            synchronized (addressList) {
                            // Matches either the whole entry or its part after the first colon, so
                            // typing only the port, such as 40000, also finds ip:40000; with no
                            // match nothing is written, yet the line below still logs the message.
                            int index = indexOfAddress(toStr);
                            if (index != -1) {
                                outputStreamList.get(index).write(str.getBytes("utf-8"));
                            }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        final String baseString2 = logTime() +":srv对" + toStr +"说:" + editText3.getText().toString() ;
                        System.out.println(baseString2);

                        pendingEditText5 = baseString2 + "\r\n"+ pendingEditText5 ;
                        pendingEditText3 = "";
                        handler.post(runnableUi);

                    }
                }).start();
            }
        });
        button5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                System.out.println("***button5保存**********");

                try {
                    // Returns the cached text unless it is still empty, in which case pz.txt is
                    // read again.
                    configText = readConfig();

                    // e.g. port 9000 turns mySrv.port:8080\r\n… into mySrv.port:9000\r\n… and
                    // keeps every other line.
                    configText = replaceConfigValue( "mySrv.port:", editText1.getText().toString(), configText);

                    // Left in pendingEditText1, so later runnableUi runs keep showing the saved
                    // port.
                    pendingEditText1 = editText1.getText().toString();

                    saveConfig(configText);
                    pendingEditText5 = logTime()+" 保存成功\r\n"+pendingEditText5;
                    handler.post(runnableUi);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });


        listView1 = findViewById(R.id.listView1);

        listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                System.out.println("listView1Click");
                // 占位行没有对应的地址
                synchronized (addressList) {
                // runnableUi inserts rows at the front in reverse order, so row i is addressList
                // entry i; the only row past the end is the placeholder added when no socket is
                // connected.
                if (position < addressList.size()) {
                    pendingEditText2 = addressList.get(position);
                }
                }
                handler.post(runnableUi);

            }
        });

    }



    public void startServer() {
        try {
            // Integer.valueOf throws NumberFormatException, which is an IllegalArgumentException,
            // for non-numeric text, and ServerSocket throws IllegalArgumentException for ports
            // outside 0–65535; port 0 lets the system choose a free port.
            serverSocket = new ServerSocket(Integer.valueOf(editText1.getText().toString()));
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            // Nothing is posted here; the failure shows at the next runnableUi post, which each
            // caller makes right after this returns.
            pendingEditText5 = logTime() + " 启动服务器失败:" + e.getMessage() + "\r\n" + pendingEditText5 ;
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Socket socket = null;

                // continue in a do-while jumps to the loop test, so a failed accept is retried
                // unless serverStopped is set, as happens after the stop button closes
                // serverSocket.
                do {
                    try {
                        socket = serverSocket.accept();
                    } catch (IOException e) {
                        e.printStackTrace();
                        continue;
                    }

                    // The remote address prints with a leading slash, e.g. /ip:40000, and dropping
                    // the first character leaves ip:40000.
                    final String address = socket.getRemoteSocketAddress().toString().substring(1) ;
                    synchronized (addressList) {
                    // All three lists are appended in the same locked block so their indices stay
                    // aligned.
                    addressList.add(address);
                    socketList.add(socket);
                    pendingEditText5 = logTime()+" 收到连接" + address + "\r\n"+ pendingEditText5 ;
                    handler.post(runnableUi);
                    //收到连接
                    System.out.println("****收到连接*****" + address);

                    OutputStream outputStream = null;
                    try {
                        outputStream = socket.getOutputStream();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Added even when getOutputStream failed, so that index positions still line
                    // up.
                    outputStreamList.add(outputStream);
                    // The reader thread starts before the greeting is sent; its locked steps wait
                    // until this block releases addressList.
                    receiveFromClient(socket);
                    String str = "time:" + messageTime() + "\r\n";
                    str = str + "from:srv" + "\r\n" ;
                    str = str + "to:" + address + "\r\n" ;
                    str = str + "msg:" + "你好，我是服务器msgend\r\n";
                    try {
                        outputStream.write(str.getBytes("utf-8"));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    }

                } while(!serverStopped) ;


                //关闭服务器
                System.out.println("*服务器关闭*");

                // On shutdown every stream and socket is closed and all three lists are emptied;
                // reader threads then fail on their closed sockets, find their address gone and
                // skip their own removal.
                synchronized (addressList) {
                //关闭outputStreamList列表里的outputStream
                for (int i = 0; i < outputStreamList.size(); i++) {
                    try {
                        outputStreamList.get(i).close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                //必然outputStreamList列表里的元素已经全清零
                outputStreamList.clear();

                //关闭socketList列表里的socket
                for (int i = 0; i < socketList.size(); i++) {
                    try {
                        socketList.get(i).close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                //必然socketList列表里的元素已经全清零
                socketList.clear();
                addressList.clear();
                }

                // With the lists empty, runnableUi shows only the placeholder row.
                handler.post(runnableUi);

            }
        }  ).start();
    }

    public void receiveFromClient(Socket socket) {
        new Thread(new Runnable() {
            // Captured when the thread is created and replaced by the named form after a myname:
            // message, so later lookups of this client still match its entry.
            String address = socket.getRemoteSocketAddress().toString().substring(1);
            @Override
            public void run() {

                String toStr = "";
                String Str = "";
                String remaining = "" ;

                byte[] readBytes = new byte[1460];
                int L = 0;

                InputStream inputStream = null;
                // isConnected stays true once a socket has connected, even after it closes, so the
                // loop actually ends on end of stream, on an exception or on serverStopped.
                while (socket != null && socket.isConnected()) {


                    try {
                        inputStream = socket.getInputStream();

                        if (inputStream == null) {
                            System.out.println("inputStream == null");
                            continue;
                        }

                        // Blocks until bytes arrive; returns -1 once the client closes its side.
                        L = inputStream.read(readBytes);

                        if (L == -1) {   //信号为-1时
                            System.out.println("Len == -1");
                            break;
                        }

                        byte[] buffer = new byte[L];
                        for (int i = 0; i < L; i++) {
                            buffer[i] = readBytes[i];
                        }
                        readBytes = new byte[1460];
                        // Decodes with the default charset, which on Android is UTF-8, matching
                        // the UTF-8 bytes that frames are written in.
                        Str = new String(buffer);
                        // Unconsumed text is kept across reads, so a frame split over several
                        // reads is processed once all of it has arrived.
                        remaining = remaining + Str ;

                        // 缓冲区中可能有多条完整消息，逐条处理
                        while (remaining.indexOf("time:") != -1 && remaining.indexOf("from:") != -1
                                && remaining.indexOf("to:") != -1 && remaining.indexOf("msg:") != -1
                                && remaining.indexOf("msgend") != -1 ) {
                            // Rebuilds one frame from the first time: to the first msgend after
                            // it, and removes everything up to that msgend from remaining; e.g.
                            // remaining time:t\r\nfrom:a\r\nto:b\r\nmsg:himsgend\r\ntime:… gives
                            // Str time:t\r\nfrom:a\r\nto:b\r\nmsg:himsgend\r\n and leaves
                            // \r\ntime:… for the next pass.
                            Str = "time:" + findValueBetween("time:", "msgend", remaining) + "msgend" + "\r\n" ;
                            remaining = textAfter("msgend", remaining) ;

                            String fromStr=findValue("from:",Str);
                            toStr=findValue("to:",Str);

                            // A frame to srv that carries a myname: line names this client once;
                            // an entry that already contains a dash is left alone.
                            if (toStr.equals("srv") && !findValue("myname:", Str).equals("")) {

                                synchronized (addressList) {
                                int index = indexOfAddress(address) ;
                                if (index != -1) {
                                    if ( addressList.get(index).indexOf("-") == -1) {

                                        // e.g. myname:pad on entry ip:40000 gives pad-ip:40000,
                                        // after which every client is sent the new list.
                                        address = findValue("myname:",Str) +"-"+ addressList.get(index) ;
                                        addressList.set(index,address);
                                        sendAddressList();

                                    }
                                }
                                }

                            }

                            synchronized (addressList) {
                            // Frames are forwarded only when to: resolves through indexOfAddress;
                            // all other frames, including ones addressed to srv, are neither
                            // relayed nor logged.
                            if (!toStr.equals("") && indexOfAddress(toStr) != -1) {
                                // The rebuilt frame is written rather than the raw bytes, so any
                                // text lying between frames is dropped.
                                outputStreamList.get(indexOfAddress(toStr)).write(Str.getBytes("utf-8"));

                                final String baseString2 = logTime() + " " + fromStr + "对" + toStr + "说:" + findValueBetween("msg:", "msgend",Str);
                                System.out.println("收到数据" + Str);

                                pendingEditText5 = baseString2 + "\r\n" + pendingEditText5;
                                handler.post(runnableUi);
                            }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println(" 连接异常断开");

                        String baseString2 = logTime() + " " + address + " 连接异常断开" + "\r\n" + pendingEditText5;
                        pendingEditText5 = baseString2  ;
                        handler.post(runnableUi);

                        break;
                    }



                    // Checked only after a read returns, so a reader blocked in read leaves
                    // through the exception when shutdown closes its socket.
                    if ( serverStopped ) {
                        break ;
                    }
                }



                try {

                    synchronized (addressList) {
                    // Each step re-finds the index by address, so addressList is removed from last
                    // because the lookups go through it; after shutdown has emptied the lists this
                    // block does nothing.
                    if ( !address.equals("") &&  indexOfAddress(address) != -1 ) {
                        outputStreamList.get(indexOfAddress(address)).close();
                        outputStreamList.remove(indexOfAddress(address));
                        socketList.get(indexOfAddress(address)).close();
                        socketList.remove(indexOfAddress(address));
                        addressList.remove(indexOfAddress(address));
                        // The remaining clients are sent the shortened list.
                        sendAddressList();
                    }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                handler.post(runnableUi);
            }
        }  ).start();

    }

    public void sendAddressList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Broadcast frame addressed to:广播 whose msg body lists every entry as
                // ipt<i>:<entry>; with entries A and B, client 1 receives
                // msg:ipt0:A\r\nipt1:B\r\nyouipt:B\r\nmsgend\r\n.
                String str = "time:" + messageTime() + "\r\n";
                str = str + "from:srv" + "\r\n" ;
                str = str + "to:广播" + "\r\n" ;
                str = str + "msg:";
                // Both callers invoke this while holding the addressList lock, so this thread
                // waits until they release it and then sees the updated list.
                synchronized (addressList) {
                for (int i = 0; i < addressList.size(); i++) {
                    str = str + "ipt"+i+":" + addressList.get(i)+"\r\n";
                }
                for (int i = 0; i < outputStreamList.size(); i++) {
                    try {
                        // Relies on outputStreamList and addressList being aligned, so each client
                        // is told its own entry.
                        outputStreamList.get(i).write((str + "youipt:" + addressList.get(i)+"\r\n" + "msgend\r\n").getBytes("utf-8"));
                        outputStreamList.get(i).flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                }
            }
        }).start();
    }


    /**
     * Only runnableUi calls these, on the main thread; each call inserts at the front and installs
     * a new adapter over the whole list.
     */
    public void addlistView1(String str , File file) {
        Fruit fruit=new Fruit(str,file);
        fruitList.add(0,fruit);
        FruitAdapter adapter=new FruitAdapter(this, R.layout.fruit_item,fruitList);
        listView1.setAdapter(adapter);
    }
    public void addlistView1(String str ) {

        Fruit fruit=new Fruit(str);
        fruitList.add(0,fruit);
        FruitAdapter adapter=new FruitAdapter(this, R.layout.fruit_item,fruitList);
        listView1.setAdapter(adapter);
    }




    // 匹配所有后续的字符串
    private String textAfter(String mark, String str) {
        // e.g. mark msgend in himsgend\r\ntime: leaves \r\ntime:; a missing mark returns the
        // string unchanged.
        int start = str.indexOf(mark,0);
        if (start == -1) {
            return str ;
        }
        return str.substring(start+mark.length());
    }

    private int indexOfSocket(Socket socket) {
        for (int i = 0; i < socketList.size(); i++) {
            // Compares by identity, not equals, and returns -1 when the socket is absent.
            if (socketList.get(i) == socket) {
                return i ;
            }
        }
        return -1 ;
    }



    // 在地址列表中查找地址的位置
    private int indexOfAddress(String subString) {
        for (int i = 0; i < addressList.size(); i++) {
            // findValue with ":" gives the text after the first colon, e.g. 40000 for ip:40000 or
            // pad-ip:40000, so a bare port also matches; the first matching index wins.
            if (addressList.get(i).equals(subString) || findValue(":", addressList.get(i)).equals(subString)) {
                return i ;
            }
        }
        return -1 ;
    }

    //获取当前时间
    public String compactTime() {
        // Each call builds its own SimpleDateFormat, which is not thread-safe, so background
        // threads calling these never share a formatter.
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        return formatter.format(calendar.getTime());
    }
    public String messageTime() {
        Calendar calendar = Calendar.getInstance();
        // Used for the time: line of outgoing frames.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd :HH:mm:ss");
        return formatter.format(calendar.getTime());
    }
    public String logTime() {
        Calendar calendar = Calendar.getInstance();
        // Hours, minutes and seconds for the log lines in editText5.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        return formatter.format(calendar.getTime());
    }


    private String findValue(String key, String str) {
        // The appended \r\n gives a value on an unterminated last line an end, e.g. key to: in
        // from:a\r\nto:b returns b; the key matches its first occurrence anywhere, and the value
        // runs to the nearer of \r or \n.
        str = str+"\r\n" ;
        int start = str.indexOf(key,0);
        if (start == -1) {
            return "" ;
        }
        int end1 = str.indexOf("\r",start) ;
        int end2 = str.indexOf("\n",start) ;
        int end = 0 ;
        if (end1 <= end2 && end1 != -1 ) {
            end = end1 ;
        } else {
            end = end2 ;
        }

        if (end == -1) {
            return "" ;
        }
        return str.substring(start+key.length(),end);
    }

    private String findValueBetween(String startMark, String endMark ,String str) {
        // Returns the text between the first startMark and the first endMark found from that
        // position, e.g. msg: and msgend in msg:himsgend give hi; the result is empty when either
        // mark is missing.
        str = str+"\r\n" ;
        int start = str.indexOf(startMark,0);
        if (start == -1) {
            return "" ;
        }
        int end2 = str.indexOf(endMark,start) ;

        if (end2 == -1) {
            return "" ;
        }
        return str.substring(start+startMark.length(),end2);
    }
    public String readConfig() throws IOException {
        System.out.println("***获取配置文件数据**********");
        // Only reads when the cache is empty; a newly created, empty file leaves it empty, so the
        // next call reads again.
        if ( configText.equals("") ) {
            String fileString = Environment.getExternalStorageDirectory() + "/DCIM/pz.txt";
            // Creates the folders and an empty file when they are missing, so a first run reads an
            // empty file.
            MainActivity.createFile( new File(fileString) );
            FileInputStream fis = new FileInputStream( new File(fileString) );
            //available() 返回的字节数可能与实际文件大小不一致
            byte[] buffer = new byte[fis.available()];
            //将文本内容读到字节中
            fis.read(buffer);
            fis.close() ;
            configText = new String(buffer);
        }
        System.out.println("***pz1.txt*****"+configText);
        return configText;
    }
    void saveConfig( String configText ) {

        File sdCardDir = new File(Environment.getExternalStorageDirectory() + "/DCIM/");  // 获取SDCard根目录下的DCIM目录
        File saveFile = new File(sdCardDir, "pz.txt");

        try {
            FileOutputStream fout = new FileOutputStream( saveFile );
            // Overwrites pz.txt with the whole text in the default charset; failures are only
            // printed.
            byte[] bytes = configText.getBytes();
            fout.write( bytes );
            fout.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public static void createFile(File mFile) {

        if (mFile.exists()) {
            System.out.println("File exists") ;
        } else {
            System.out.println("File not exists, create it ...") ;

            // Parent folders are created first because createNewFile does not create them.
            if (!mFile.getParentFile().exists()) {
                System.out.println("not exists") ;
                mFile.getParentFile().mkdirs();
            }

            try {
                mFile.createNewFile() ;
            } catch (IOException e) {
                e.printStackTrace() ;
            }
        }
    }


    String replaceConfigValue(String key, String value, String str) {

        // There are three cases. A missing key is prepended as key+value\r\n. A key on an
        // unterminated last line is rewritten as the text before the key, then \r\n, then
        // key+value\r\n. Otherwise the old value up to the nearer \r or \n is replaced, e.g.
        // mySrv.port:80\r\nx with 8080 gives mySrv.port:8080\r\nx.
        int start = str.indexOf(key,0);
        if (start == -1) {
            str = key+value+"\r\n"+str ;
            return str ;
        }
        int end1 = str.indexOf("\r",start) ;
        int end2 = str.indexOf("\n",start) ;
        if (end1 == -1 && end2 == -1) {
            str = str.substring(0,start) + "\r\n" + key+value+ "\r\n"  ;
        } else {
            int end = 0 ;
            if (end1 <= end2 && end1 != -1 ) {
                end = end1 ;
            } else {
                end = end2 ;
            }
            str = str.substring(0,start) + key+value+ str.substring(end) ;
        }
        return str ;
    }





    /**
     * Runs on the main thread through handler; it applies each pending value under its rule, then
     * rebuilds the rows from addressList, adding a placeholder row when socketList is empty.
     */
    Runnable runnableUi = new Runnable() {
        @Override
        public void run() {
            System.out.println("***runnableUi**********");
            if (!pendingEditText1.equals("")) {
                editText1.setText(pendingEditText1);
            }
            if (!pendingEditText2.equals("")) {
                editText2.setText(pendingEditText2);
            }
            if (pendingEditText3 != null) {
                editText3.setText(pendingEditText3);
                pendingEditText3 = null;
            }
            if (!pendingEditText5.equals("")) {
                editText5.setText(pendingEditText5);
            }


            if (!pendingTextView1.equals("")) {
                textView1.setText(pendingTextView1);
            }

            if (!pendingTextView2.equals("")) {
                textView2.setText(pendingTextView2);
            }
            if (!pendingTextView3.equals("")) {
                textView3.setText(pendingTextView3);
            }
            if (!pendingTextView5.equals("")) {
                textView5.setText(pendingTextView5);
            }

            if (!pendingStartButtonText.equals("")) {
                button1.setText(pendingStartButtonText);
            }
            if (!pendingStopButtonText.equals("")) {
                button2.setText(pendingStopButtonText);
            }
            if (!pendingSendButtonText.equals("")) {
                button3.setText(pendingSendButtonText);
            }


            // The list is rebuilt in full on every run, so removed or renamed clients disappear
            // from it.
            fruitList.clear();
            synchronized (addressList) {
            for (int i = addressList.size()-1; i >= 0 ; i--) {
                addlistView1(addressList.get(i));
            }
            if (socketList.size() == 0) {
                addlistView1("没有进入的连接");
            }
            }

        }
    };


}
