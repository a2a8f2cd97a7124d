package no.evviren.bluart.remote;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The start here: `mvn -q test -Dtest=BluartStart` launches BluartMain as a launcher would, on the
 * phone's part (Phone) with the paired dongle stand-in (ShadowDongle), and prints what the screen
 * shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDongle.class)
public class BluartStart {

	@Test
	public void start() {
		Phone phone = new Phone(true);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<BluartMain> main = Robolectric.buildActivity(BluartMain.class, launch).setup();
		phone.idleUntil(() -> main.get().getActionBar().getSubtitle() != null);

		System.out.println("title: " + main.get().getTitle());
		System.out.println("subtitle: " + main.get().getActionBar().getSubtitle());
		print(main.get().getWindow().getDecorView().findViewById(android.R.id.content));
		main.pause().stop().destroy();
		phone.idle();
	}

	private static void print(View view) {
		if (view instanceof TextView) {
			String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
			System.out.println(name + ": " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
		}
	}
}
