/*
 * Exercises the three local stores, Account, Device and Event, through writes, read-backs, updates
 * and deletes. Most checks open a new instance on the same application context, so they read what
 * earlier calls stored rather than an object's own fields.
 */
package x.jsw.cam.DataBase;

import static org.junit.Assert.*;

import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import x.jsw.cam.Bean.DevInfo;
import x.jsw.cam.Bean.EventInfo;

@RunWith(RobolectricTestRunner.class)
public class DataBaseTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void accountIsStoredUpdatedAndDropped() {
		new Account(context).insert("u1", "alice", "secret", "0");
		Account a = new Account(context).GetDefault();
		assertEquals("u1", a.getUserId());
		assertEquals("alice", a.getUserName());
		assertEquals("secret", a.getPassWord());
		assertEquals("0", a.getFlag());

		new Account(context).update("alice", "newpass");
		assertEquals("newpass", new Account(context).GetDefault().getPassWord());

		// a second stored account makes the default ambiguous: none is returned
		new Account(context).insert("u2", "bob", "pw", "0");
		// With two accounts stored, GetDefault gives an Account whose user name is the empty
		// string rather than null.
		assertEquals("", new Account(context).GetDefault().getUserName());

		// a stored account is found and deleted by its user name
		assertEquals("pw", new Account(context).Get("bob").getPassWord());
		// Once alice is deleted, bob is the only account left and becomes the default again.
		assertTrue(new Account(context).Del("alice"));
		assertEquals("bob", new Account(context).GetDefault().getUserName());

		// The no-argument Account with Del(context) drops every stored account.
		assertTrue(new Account().Del(context));
		assertEquals("", new Account(context).GetDefault().getUserName());
	}

	@Test
	public void devicesAreKeptPerUser() {
		Device device = new Device(context);
		device.insert("DEV1", "door", "alice");
		device.insert("DEV2", "yard", "alice");
		device.insert("DEV3", "shop", "bob");
		List<DevInfo> list = device.GetDevList("alice");
		assertEquals(2, list.size());
		assertEquals("DEV1", list.get(0).getDevId());
		assertEquals("door", list.get(0).getRemark());

		// del matches on both user and devid: bob holds no DEV1, so nothing is removed.
		assertFalse(device.del("bob", "DEV1"));
		assertTrue(device.del("alice", "DEV1"));
		assertEquals(1, device.GetDevList("alice").size());

		// a user's one device, its password, and a device two users hold deleted for one of them
		assertEquals("bob", device.Get("bob").getUserName());
		device.updatePwd("DEV3", "pw3");
		assertEquals("pw3", device.GetPassword("DEV3"));
		device.insert("DEV2", "gate", "bob");
		// DEV2 is held by both alice and bob; deleting bob's row leaves alice's, so she still has
		// one.
		assertTrue(device.del("bob", "DEV2"));
		assertEquals(1, device.GetDevList("alice").size());

		assertTrue(device.delAllDevice("alice"));
		assertTrue(device.GetDevList("alice").isEmpty());
		assertEquals(1, device.GetDevList("bob").size());
	}

	@Test
	public void eventsListNewestFirstAndCountUnread() {
		Event event = new Event(context);
		event.insert("Motion", "cam 1", "2026-01-01 10:00");
		event.insert("Sound", "cam 2", "2026-01-01 11:00");
		List<EventInfo> list = event.GetEventList();
		assertEquals("Sound", list.get(0).getTitle());
		assertEquals("cam 1", list.get(1).getMessage());
		// Both new events count as unread until update() marks them all as read.
		assertEquals(2, event.GetisReadEventCount(context));

		event.update();
		assertEquals(0, event.GetisReadEventCount(context));

		assertTrue(event.Del("2026-01-01 10:00"));
		// Del matches on the time string; the second call finds no row and returns false.
		assertFalse(event.Del("2026-01-01 10:00"));
		assertEquals(1, event.GetEventList().size());

		assertTrue(event.Del(context));
		assertTrue(new Event(context).GetEventList().isEmpty());
	}
}
