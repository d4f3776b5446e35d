/*
 * Runs the whole app from Launcher in a loop of up to 30 real seconds and stops early once only
 * AccountExpireNewActivity is left open. Each pass forwards WebViewActivity results to the first
 * open activity and prints every new dialog once.
 */
package com.tortadex.imaxlive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * The app's start (see README): starts the stub server and runs the app from Launcher, doing the
 * host's part only. It builds each activity the app starts, lets the main looper run in real
 * time, lets the WebView's page finish, and prints each screen and dialog the app shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer.start();
		List<Activity> open = new ArrayList<Activity>();
		open.add(show(Robolectric.buildActivity(Launcher.class).setup().get()));
		Dialog dialog = null;
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			// Sleeping as well as idling gives work that talks to the stub server real time to
			// answer.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// Iterates over a copy because activities are added to and removed from open inside
			// the loop.
			for (Activity a : new ArrayList<Activity>(open)) {
				Intent intent = shadowOf(a).getNextStartedActivity();
				if (intent != null && intent.getComponent() != null) {
					Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
					open.add(show(Robolectric.buildActivity(type, intent).setup().get()));
				}
				if (a instanceof WebViewActivity) {
					WebView web = ((WebViewActivity) a).webView;
					// Reports the page as finished on every pass for as long as the
					// WebViewActivity stays open.
					shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
				}
				if (a.isFinishing()) {
					open.remove(a);
					System.out.println("== " + a.getClass().getSimpleName() + " finished");
					if (a instanceof WebViewActivity && !open.isEmpty()) {
						// The result goes to the first activity in open, the earliest one still
						// running.
						shadowOf(open.get(0)).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
					}
				}
			}
			Dialog latest = ShadowDialog.getLatestDialog();
			// Compared by identity, so each dialog is printed only once.
			if (latest != null && latest != dialog && latest.isShowing()) {
				dialog = latest;
				System.out.println("== dialog\n" + AppDriver.texts(dialog));
			}
			if (open.size() == 1 && open.get(0) instanceof AccountExpireNewActivity) {
				break;
			}
		}
		System.out.println("== the app rests on " + open.get(open.size() - 1).getClass().getSimpleName());
	}

	static Activity show(Activity a) {
		System.out.println("== screen " + a.getClass().getSimpleName() + "\n" + AppDriver.texts(a.getWindow().getDecorView()));
		return a;
	}
}
