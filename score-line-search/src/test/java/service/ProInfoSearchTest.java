/*
 * Loads four score-line documents into ProvinceDB.ProYearScoreLine on an in-memory server. The
 * tests then query them through ProInfoSearch. Every field is stored as a string, and the tests
 * only read, so they can share the data. Range searches must compare scores as numbers, return
 * matches in a fixed text format, and report bad limits or a missing year as a one-entry list.
 */
package service;

import static org.junit.Assert.assertEquals;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ProInfoSearchTest {

	private static MongoServer server;
	private static ProInfoSearch search;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new MongoServer(new MemoryBackend());
		InetSocketAddress address = server.bind();
		MongoClient client = new MongoClient(address.getHostString(), address.getPort());
		DBCollection collection = client.getDB("ProvinceDB").getCollection("ProYearScoreLine");
		collection.insert(scoreLine("Hebei", "Li", "1", "2015", "530"));
		collection.insert(scoreLine("Hebei", "Li", "2", "2015", "480"));
		collection.insert(scoreLine("Hebei", "Li", "1", "2016", "510"));
		// This document has no Year field, so a range search over it reports the missing year.
		collection.insert(new BasicDBObject("Province", "Hunan").append("WenLi", "Wen").append("PiCi", "1").append("ScoreLine", "500"));
		// The seeding client is closed before ProInfoSearch opens its own connection to the same
		// address.
		client.close();
		search = new ProInfoSearch(address.getHostString(), address.getPort());
	}

	@AfterClass
	public static void stopServer() {
		server.shutdownNow();
	}

	private static BasicDBObject scoreLine(String province, String wenli, String pici, String year, String score) {
		return new BasicDBObject("Province", province).append("WenLi", wenli).append("PiCi", pici)
				.append("Year", year).append("ScoreLine", score);
	}

	@Test
	public void specificGivesTheScoreLineOrNotFind() {
		// All four fields must match. Hebei Li batch 2 in 2015 gives 480, and no Wen document
		// gives NotFind.
		assertEquals("480", search.getScoreLine_specific("Hebei", "Li", "2", "2015"));
		assertEquals("NotFind", search.getScoreLine_specific("Hebei", "Wen", "2", "2015"));
	}

	@Test
	public void byLimitListsScoreLinesStrictlyBetweenTheLimits() {
		// The limits are 540 and 480. The scores 530 and 510 are kept, and 480 is left out because
		// the bounds are strict. Each entry reads &year&&score&&batch&.
		assertEquals(Arrays.asList("&2015&&530&&1&", "&2016&&510&&1&"), search.getScoreLine_byLimit("Hebei", "Li", "540", "480"));
		assertEquals(Collections.emptyList(), search.getScoreLine_byLimit("Hebei", "Li", "470", "400"));
		// With an upper limit of 1000, 530 still counts, so the comparison is numeric. As text,
		// 1000 would sort below 530.
		assertEquals(Arrays.asList("&2015&&530&&1&", "&2016&&510&&1&"), search.getScoreLine_byLimit("Hebei", "Li", "1000", "490"));
	}

	@Test
	public void byLimitReportsWrongLimitsAndMissingFields() {
		// An upper limit of 480 below a lower limit of 540 gives one error entry instead of
		// results.
		assertEquals(Collections.singletonList("Wrong,lower_limit should lower than upper_limit"),
				search.getScoreLine_byLimit("Hebei", "Li", "480", "540"));
		assertEquals(Collections.singletonList("Wrong,year not find"), search.getScoreLine_byLimit("Hunan", "Wen", "600", "400"));
	}
}
