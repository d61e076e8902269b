package com.belratix.app;

import android.graphics.Bitmap;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

/**
 * The start command: the game under Robolectric against the stand-in server, driven by typed commands, one a line:
 * tap X Y, tapcell X Z, drag X1 Y1 X2 Y2, click NAME, text NAME WORDS, back, menu, wait S, shot FILE.png, quit.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
	public static void main(String[] args) {
		System.exit(new JUnitCore().run(Play.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void play() throws Exception {
		// -Dgamedata=FILE plays from another data file (e.g. stubs/newplayer.json: a new player, in the tutorial)
		Host.start(new java.io.File(System.getProperty("gamedata", standin.GameServer.DATA_FILE)));
		show();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) {
			String[] w = line.trim().split("\\s+", 3);
			try {
				if (w[0].equals("quit")) {
					return;
				} else if (w[0].equals("tap")) {
					Host.tap(Float.parseFloat(w[1]), Float.parseFloat(w[2]));
				} else if (w[0].equals("tapcell")) {
					Host.tapCell(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
				} else if (w[0].equals("drag")) {
					String[] p = line.trim().split("\\s+");
					Host.drag(Float.parseFloat(p[1]), Float.parseFloat(p[2]), Float.parseFloat(p[3]), Float.parseFloat(p[4]));
				} else if (w[0].equals("click")) {
					if (!Host.click(w[1])) System.out.println("no shown enabled view " + w[1]);
				} else if (w[0].equals("text")) {
					if (!Host.type(w[1], w.length > 2 ? w[2] : "")) System.out.println("no shown text field " + w[1]);
				} else if (w[0].equals("back")) {
					Host.key(KeyEvent.KEYCODE_BACK);
				} else if (w[0].equals("menu")) {
					Host.key(KeyEvent.KEYCODE_MENU);
				} else if (w[0].equals("wait")) {
					Host.settle((long)(Float.parseFloat(w[1]) * 1000));
				} else if (w[0].equals("shot")) {
					FileOutputStream out = new FileOutputStream(w[1]);
					Host.draw().compress(Bitmap.CompressFormat.PNG, 100, out);
					out.close();
				} else if (w[0].length() > 0) {
					System.out.println("commands: tap X Y, tapcell X Z, drag X1 Y1 X2 Y2, click NAME, text NAME WORDS, back, menu, wait S, shot FILE.png, quit");
					continue;
				}
			} catch (RuntimeException e) {
				System.out.println("error: " + e);
			}
			show();
		}
	}

	private static void show() {
		System.out.println("activity: " + Host.top().getClass().getSimpleName());
		System.out.println("overlays: " + Host.overlays());
		System.out.println("texts: " + Host.texts());
	}
}
