package com.fenvivan.dockandshare.adapters;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FragmentCachePagerAdapterTest
{
	private static class Pages extends FragmentCachePagerAdapter
	{
		private final FragmentManager fm;

		Pages(FragmentManager fm)
		{
			super(fm);
			this.fm = fm;
		}

		@Override
		public Fragment createFragment(int position)
		{
			return new Fragment();
		}

		@Override
		public FragmentManager getFragmentManager()
		{
			return fm;
		}

		@Override
		public int getCount()
		{
			return 3;
		}
	}

	@Test
	public void theSavedPagesAreFoundAgainAfterARestore()
	{
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ViewPager pager = new ViewPager(activity);
		pager.setId(0x7f0a7777);
		activity.setContentView(pager);
		Pages pages = new Pages(activity.getSupportFragmentManager());
		pager.setAdapter(pages);
		shadowOf(Looper.getMainLooper()).idle();
		Fragment second = pages.getCachedFragment(1);
		assertNotNull(second);

		Parcelable state = pages.saveState();
		Pages restored = new Pages(activity.getSupportFragmentManager());
		restored.restoreState(state, getClass().getClassLoader());

		assertSame(second, restored.getCachedFragment(1));
		assertSame("a cached page is handed out again, not created anew", second, restored.getItem(1));
	}
}
