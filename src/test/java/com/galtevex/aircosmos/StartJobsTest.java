package com.galtevex.aircosmos;

import static org.junit.Assert.assertEquals;

import com.galtevex.aircosmos.activities.HomeActivity;

import org.junit.Test;

public class StartJobsTest extends AppTest
{
	@Test
	public void splashscreenReachesHomeWithMenuAndSections()
	{
		HomeActivity home = startApp();
		assertEquals(3, server.received("articles-list").size());
	}
}
