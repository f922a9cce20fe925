package com.cydedex.ui.service.remote;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.service.meshareservice.CydedexService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The other end of CydedexService.InnerCydedexService's keep-alive line: it listens on
 * 127.0.0.1:38459, where the inner service writes a line every 30 s. When a connection ends (the
 * writer's process went away) the inner service is started again.
 */
public class CoreService extends Service {

    private static final int PORT = 38459;

    private ServerSocket serverSocket;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startServiceCompat, so it must go foreground at once on O and later.
        AppUtil.startForegroundNotification(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                listen();
            }
        }).start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppUtil.startForegroundNotification(this);
        return START_STICKY;
    }

    private void listen() {
        try {
            serverSocket = new ServerSocket(PORT, 1, InetAddress.getByName("127.0.0.1"));
            while (!serverSocket.isClosed()) {
                Socket socket = serverSocket.accept();
                readUntilClosed(socket);
                // The keep-alive writer is gone: bring the inner service back.
                if (!serverSocket.isClosed()) {
                    Logger.info("keep-alive connection lost, restarting InnerCydedexService");
                    AppUtil.startServiceCompat(this, new Intent(this, CydedexService.InnerCydedexService.class));
                }
            }
        } catch (IOException e) {
            // The port is taken or the socket was closed in onDestroy.
            Logger.info("CoreService stops listening: " + e);
        }
    }

    private void readUntilClosed(Socket socket) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            while (reader.readLine() != null) {
                // each line is a keep-alive from the inner service
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }
}
