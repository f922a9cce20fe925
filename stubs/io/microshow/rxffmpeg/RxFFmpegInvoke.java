package io.microshow.rxffmpeg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Stand-in for RxFFmpeg's RxFFmpegInvoke (the native ffmpeg that no registry serves). It runs a
 * command on a worker thread and reports on the main thread. Without ffmpeg it does not re-encode:
 * "-f concat" joins the files the list names, in order; any other command writes its first input
 * unchanged to the output (the last argument), so cuts, filters and overlays keep the whole video.
 * A missing input is reported as an error.
 */
public class RxFFmpegInvoke {

    private static final RxFFmpegInvoke instance = new RxFFmpegInvoke();

    private boolean debug;

    public static RxFFmpegInvoke getInstance() {
        return instance;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public Flowable<RxFFmpegProgress> runCommandRxJava(final String[] command) {
        return Flowable.create(new FlowableOnSubscribe<RxFFmpegProgress>() {
            @Override
            public void subscribe(FlowableEmitter<RxFFmpegProgress> emitter) throws Exception {
                long started = System.currentTimeMillis();
                run(command);
                emitter.onNext(new RxFFmpegProgress(RxFFmpegProgress.STATE_PROGRESS, 100,
                        System.currentTimeMillis() - started));
                emitter.onNext(new RxFFmpegProgress(RxFFmpegProgress.STATE_FINISH, 100,
                        System.currentTimeMillis() - started));
                emitter.onComplete();
            }
        }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    private void run(String[] command) throws IOException {
        if (command.length < 2) {
            throw new IOException("no output");
        }
        List<String> inputs = new ArrayList<>();
        boolean concat = false;
        for (int i = 0; i < command.length - 1; i++) {
            if ("-i".equals(command[i])) {
                inputs.add(command[i + 1]);
            } else if ("-f".equals(command[i]) && "concat".equals(command[i + 1])) {
                concat = true;
            }
        }
        if (inputs.isEmpty()) {
            throw new IOException("no input");
        }
        List<String> sources = new ArrayList<>();
        if (concat) {
            try (BufferedReader reader = new BufferedReader(new FileReader(inputs.get(0)))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("file ")) {
                        sources.add(line.substring(5).trim().replaceAll("^'|'$", ""));
                    }
                }
            }
        } else {
            sources.add(inputs.get(0));
        }
        File output = new File(command[command.length - 1]);
        if (output.getParentFile() != null) {
            output.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(output)) {
            for (String source : sources) {
                try (InputStream in = new FileInputStream(source)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        }
    }
}
