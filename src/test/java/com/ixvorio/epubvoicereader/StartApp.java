/*
 * Runs the app as a plain Java program and saves a picture of its first screen. main runs this
 * class's single test through JUnit on a daemon thread and turns the result into the exit code.
 * The test finds the launcher activity in the manifest, builds and shows it, and draws its window
 * into a PNG.
 */
package com.ixvorio.epubvoicereader;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric, the host here, launches the manifest's launcher activity on a phone
 * screen and what the screen shows is written to target/screen.png.
 * Run with: mvn -q test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	public static void main(String[] args) throws Exception {
		// An array lets the lambda, which can only capture effectively final locals, hand the
		// result back.
		final Result[] result = new Result[1];
		// Robolectric's main thread takes its daemon flag from the thread that starts it.
		Thread runner = new Thread(() -> result[0] = JUnitCore.runClasses(StartApp.class));
		runner.setDaemon(true);
		runner.start();
		// Waits for the run to finish before the result is read.
		runner.join();
		result[0].getFailures().forEach(f -> System.err.println(f.getTrace()));
		// Exit code 0 on success and 1 on any failure.
		System.exit(result[0].wasSuccessful() ? 0 : 1);
	}

	@Test
	public void launch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Takes the first activity answering the launcher intent; get(0) throws if none is
		// declared.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		Class<?> activity = Class.forName(launcher.activityInfo.name);
		View screen = Robolectric.buildActivity(activity.asSubclass(android.app.Activity.class))
				.setup().visible().get().getWindow().getDecorView();
		// Runs work the activity queued during start-up before the window is drawn.
		shadowOf(Looper.getMainLooper()).idle();
		// Sized to the decor view's laid-out width and height.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		File png = new File("target/screen.png").getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality argument does not change the image.
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("The screen is in " + png);
	}
}
