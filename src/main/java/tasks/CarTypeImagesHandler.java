package tasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * The pictures of the car types, downloaded once and kept as files in the app's files folder
 * ("cartype_<id>").
 */
public class CarTypeImagesHandler {
    private static CarTypeImagesHandler instance;
    private final File folder;

    public interface OnImageReadyListener {
        void onImageReady(Bitmap image);
    }

    private CarTypeImagesHandler(Activity activity) {
        folder = activity.getFilesDir();
    }

    public static void Init(Activity activity) {
        instance = new CarTypeImagesHandler(activity);
    }

    public static CarTypeImagesHandler getInstance() {
        return instance;
    }

    private File file(String carId) {
        return new File(folder, "cartype_" + carId);
    }

    public boolean hasImageForCarType(String carId) {
        return file(carId).exists();
    }

    /**
     * Null while the picture isn't downloaded (not decoded then: under Robolectric, decoding a
     * missing file leaves an empty one, which would then count as downloaded).
     */
    public Bitmap imageForCarType(String carId) {
        return hasImageForCarType(carId) ? BitmapFactory.decodeFile(file(carId).getPath()) : null;
    }

    /**
     * Downloads the picture of carId on a background thread and gives it to the listener on the
     * main thread; nothing is given when the download fails.
     */
    public void downloadCarTypeImage(Activity activity, final String imageUrl, final String carId, final OnImageReadyListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File target = file(carId);
                // a part file of this download's own: another download of the same picture may run
                // at once, and the picture only counts as there once renamed whole
                File part = new File(folder, target.getName() + "." + Thread.currentThread().getId() + ".part");
                try (InputStream in = new URL(imageUrl).openStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                } catch (Exception e) {
                    Log.w("IQTaxi", "car type image " + imageUrl + ": " + e);
                    part.delete();
                    return;
                }
                part.renameTo(target);
                // decoded on the main thread: Robolectric's native graphics abort when first used
                // from another thread
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onImageReady(imageForCarType(carId));
                    }
                });
            }
        }).start();
    }
}
