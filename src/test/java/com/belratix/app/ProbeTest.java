package com.belratix.app;

import com.belratix.app.activity.GameActivity;
import com.belratix.app.model.Board;
import com.belratix.app.model.Cell;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.model.GameContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
	static void p(String s) {
		GameContext gc = GameContext.instance();
		GameActivity g = CallCenter.getGameActivity();
		System.out.println("### " + s + " cash=" + gc.userInfo.cash + " fp=" + gc.userInfo.favorAmount + " xp=" + gc.userInfo.experience + " mode=" + g.mode + " ov=" + Host.overlays() + " texts=" + Host.texts());
	}
	static void cells() {
		for (Cell c : Board.currentBoard().getCells()) System.out.println("   " + c + " harv=" + c.canHarvest() + " dead=" + c.isDead() + " pt=" + Host.cellPoint(c.x/120, c.z/120).x + "," + Host.cellPoint(c.x/120, c.z/120).y);
	}
	static void dump(android.view.View v, String ind) {
		System.out.println(ind + v.getClass().getSimpleName() + " " + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + " shown=" + v.isShown());
		if (v instanceof android.view.ViewGroup && ind.length() < 8) for (int i = 0; i < ((android.view.ViewGroup)v).getChildCount(); i++) dump(((android.view.ViewGroup)v).getChildAt(i), ind + "  ");
	}
	static void hit(android.view.View v, float x, float y, String ind) {
		if (!v.isShown()) return;
		int[] loc = new int[2]; v.getLocationOnScreen(loc);
		if (x < loc[0] || y < loc[1] || x > loc[0] + v.getWidth() || y > loc[1] + v.getHeight()) return;
		System.out.println("HIT " + ind + v.getClass().getSimpleName() + " id=" + v.getId() + " clickable=" + v.isClickable() + " " + loc[0] + "," + loc[1] + " " + v.getWidth() + "x" + v.getHeight());
		if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup)v).getChildCount(); i++) hit(((android.view.ViewGroup)v).getChildAt(i), x, y, ind + " ");
	}
	@Test
	public void probe() throws Exception {
		Host.start();
		p("start");
		dump(Host.root(), "");
		cells();
		Host.click("okay_button");
		p("bonus ok");
		Host.tapCell(3, 3);
		p("tap strawberry");
		Host.tapCell(3, 3);
		Host.settle(1000);
		p("confirm strawberry");
		cells();
		hit(Host.root(), 320, 81, "");
		Host.tapCell(2, 3);
		p("tap corn");
		Host.tapCell(2, 3);
		Host.settle(1000);
		p("confirm corn");
		Host.tapCell(7, 7);
		p("tap empty");
		Host.tapCell(7, 7);
		Host.settle(1000);
		p("confirm empty");
		cells();
		Host.drag(200, 200, 300, 300);
		p("drag");
		System.out.println("GC " + GameContext.instance().getNumberOfChangeEvents());
	}
}
