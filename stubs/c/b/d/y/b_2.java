package c.b.d.y;

import android.graphics.Bitmap;
import android.os.Handler;

import com.google.zxing.Result;
import com.google.zxing.view.ViewfinderView;

/**
 * Stand-in for the zxing camera glue's capture host (no registry serves the glue; the code names
 * it by these obfuscated names): the screen that shows the viewfinder and receives the result.
 * catch_ = a code was decoded, else_ = redraw the viewfinder, throw_ = the viewfinder,
 * getHandler = the capture handler while scanning.
 */
public interface b_2 {
    void catch_(Result result, Bitmap barcode);

    void else_();

    ViewfinderView throw_();

    Handler getHandler();
}
