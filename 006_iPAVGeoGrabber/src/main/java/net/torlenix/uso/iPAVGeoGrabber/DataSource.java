package net.torlenix.uso.iPAVGeoGrabber;

public class DataSource {

	// ===
	// @Class DataSource
	//
	// Contains various attributes of
	// a source where geographical data can
	// be retrieved.
	// ===
	
	String yamlKey = null;
	String urlAddress = null;
	private int maxQueries = 0;
	/**
	 * Default of 86400000 ms (24 hours), which the constructor always overwrites.
	 */
	private long sessionDuration = 86400000L;
	
	DataSource(String yamlKey, String urlAddress, int maxQueries, long sessionDuration) {
		this.yamlKey = yamlKey;
		this.urlAddress = urlAddress;
		this.maxQueries = maxQueries;
		this.sessionDuration = sessionDuration;
	}
	
	
	
	// addressString method
	// Returns URL address string
	// with query value inserted at
	// the proper position
	String getURLWithAddress(String addressString) {
		// Replaces every literal "x.x.x.x" in the template with the address; a template without
		// that token gives the same URL for every address.
		return urlAddress.replace("x.x.x.x", addressString);
	}
	
	
	// currentQueries method
	// Called to fetch value from
	// geoStats yaml, queries necessary
	// to keep a running tally for the
	// current session.
	int getCurrentQueries() {
		// Tallies live in the shared geoStats under "<yamlKey>.", so sources sharing a yamlKey
		// share counters and session time.
		return iPAVGeoGrabber.geoStats.getInt(yamlKey + ".currentQueries");
	}
	
	
	// currentQueries method
	// Called to set/update a new 
	// value in the geoStats yaml, queries
	// necessary to keep a running tally
	// for the current session.
	void setCurrentQueries(int queries) {
		iPAVGeoGrabber.geoStats.set(yamlKey + ".currentQueries", queries);
	}
	
	
	// maxQueries method
	// Returns maximum number of queries
	// that can be conducted during any one
	// session for this data source.
	int getMaxQueries() {
		// GeoData treats a negative value as no query limit.
		return maxQueries;
	}
	
	
	// failures method
	// Called to fetch value from
	// geoStats yaml, stored value represents
	// the number of times data from this
	// source had difficulty being retrieved.
	int getFailures() {
		return iPAVGeoGrabber.geoStats.getInt(yamlKey + ".failures");
	}
	
	
	// failures method
	// Called to set/update a new
	// value in the geoStats yaml, stored
	// value represents the number of times
	// retrieving data from this source has
	// failed.
	void setFailures(int failures) {
		iPAVGeoGrabber.geoStats.set(yamlKey + ".failures", failures);
	}
	
	
	// sessionTime method
	// Returns a long value that
	// marks the time when the current
	// session of this data source first
	// began.
	long getSessionTime() {
		return iPAVGeoGrabber.geoStats.getLong(yamlKey + ".sessionTime");
	}
	
	
	// sessionDuration method
	// Returns a long value of the maximum duration of
	// time it should take to exhaust the maxQueries
	// of this data source.
	long getSessionDuration() {
		return sessionDuration;
	}
	
	
	// sessionTime method
	// Called to update/set a long
	// that marks the initial time
	// when this sessions data began
	// being recorded.
	void updateSessionTime(long time) {
		// The session counts as expired once sessionTime + sessionDuration is below the current
		// time.
		iPAVGeoGrabber.geoStats.set(yamlKey + ".sessionTime", time);
	}
	
}
