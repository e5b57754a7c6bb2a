/*
 * Checks StatsDatabaseManager on temporary folders. Storage needs a folder that exists or can be
 * made. Each part of the host gets one database file, which a second get reuses, unknown names do
 * not get, and its delete call removes.
 */
package com.lanteza.wms.stats.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.entry.StatsEntryVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StatsDatabaseManagerTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void decoderUnmasksItsText()
	{
		assertEquals("Machine", StringDecoder.decode(507 / 117, "Ideoago"));
	}

	@Test
	public void storageIsAvailableOnlyInAWritableFolder() throws Exception
	{
		IStatsDatabaseManager manager = new StatsDatabaseManager();
		// The nested folders do not exist yet; the assertions expect them to be made.
		manager.setStorageRoot(folder.getRoot().getPath() + "/new/stats");
		assertTrue(manager.isStorageAvailable());
		assertTrue(new File(folder.getRoot(), "new/stats").isDirectory());

		IStatsDatabaseManager notAFolder = new StatsDatabaseManager();
		// A path naming a plain file is not usable storage.
		notAFolder.setStorageRoot(folder.newFile("plain").getPath());
		assertFalse(notAFolder.isStorageAvailable());
	}

	@Test
	public void eachPartOfTheHostGetsItsOwnFileCreatedOnceAndDeletable()
	{
		// The vhost and application gets find vh and live only because these are registered here.
		VHostSingleton.addVHost("vh").addApplicationFolder("live");
		IStatsDatabaseManager manager = new StatsDatabaseManager();
		manager.setStorageRoot(folder.getRoot().getPath());

		IStatsDatabase<?> vhost = manager.vhostGetDatabase("vh");
		IStatsDatabase<?>[] databases = { manager.serverGetDatabase(), manager.machineGetDatabase(), vhost,
				manager.applicationGetDatabase("vh", "live") };
		Set<String> filenames = new HashSet<String>();
		for (IStatsDatabase<?> database : databases)
		{
			assertTrue(new File(database.getFilename()).isFile());
			filenames.add(database.getFilename());
		}
		// Four different names show that no two parts share a file.
		assertEquals(4, filenames.size());

		// -- the second get reuses the file and what it holds
		DateTime time = new DateTime(2026, 12, 1, 10, 0, 0, DateTimeZone.UTC);
		StatsEntryVHost entry = new StatsEntryVHost();
		entry.setDateTime(time);
		entry.setConnectionCount(5);
		assertTrue(vhost.open());
		assertTrue(vhost.write(0, new StatsEntry[] { entry }));
		vhost.close();
		IStatsDatabase<?> again = manager.vhostGetDatabase("vh");
		assertEquals(vhost.getFilename(), again.getFilename());
		assertTrue(again.open());
		assertEquals(5, ((StatsEntryVHost) again.read(0, 0, time, null).get(0)).getConnectionCount());
		again.close();

		// Unregistered vhost or application names give null instead of a database.
		assertNull(manager.vhostGetDatabase("nohost"));
		assertNull(manager.applicationGetDatabase("nohost", "live"));
		assertNull(manager.applicationGetDatabase("vh", "noapp"));

		manager.serverDeleteDatabase();
		manager.machineDeleteDatabase();
		manager.vhostDeleteDatabase("vh");
		manager.applicationDeleteDatabase("vh", "live");
		for (String filename : filenames)
			assertFalse(new File(filename).exists());
	}
}
