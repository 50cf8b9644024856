package com.gallato.clientmodule;

import com.gallato.clientmodule.details.AttKey;
import com.gallato.clientmodule.details.AttachmentKeys;
import com.gallato.clientmodule.details.IdBaseNamed;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Owns every race, competitor, class, control point and route, each in a map keyed by UUID. The
 * maps are plain HashMaps with no locking.
 */
public class Event extends IdBaseNamed {	
	private static final AttachmentKeys attKeys = new AttachmentKeys();
	
	public static AttKey newAttKey() {
		return attKeys.newKey();
	}
	
	private final Map<UUID, Race> races = new HashMap<UUID, Race>();
	private final Map<UUID, Competitor> competitors = new HashMap<UUID, Competitor>();
	private final Map<UUID, CompetitorClass> compClasses = new HashMap<UUID, CompetitorClass>();
	private final Map<UUID, ControlPoint> controlPoints = new HashMap<UUID, ControlPoint>();
	private final Map<UUID, Route> routes = new HashMap<UUID, Route>();
	
	public Event(UUID id, String name) {
		super(id, name);
	}
	
	public Race addRace(UUID id, String name) {
		return addRace(id, name, null);
	}
	
	public Race addRace(UUID id, String name, String metadata) {
		// The Race constructor already takes every competitor added so far, so a race added after
		// competitors gets all of them.
		Race race = new Race(id, name, metadata, this);
		// An existing id is overwritten: the old Race and its RaceCompetitors, including any
		// routes set on them, drop out of the event.
		races.put(id, race);
		
		return race;
	}
	
	public Competitor addCompetitor(UUID id, String name, String shortName, String nationality, CompetitorClass compClass) {
		return addCompetitor(id, name, shortName, nationality, null, compClass);
	}
	
	public Competitor addCompetitor(UUID id, String name, String shortName, String nationality, String metadata, 
			CompetitorClass compClass) {
		Competitor comp = new Competitor(id, name, shortName, nationality, metadata, compClass);
		// Reusing an id replaces the event's entry, yet each race still gets a RaceCompetitor for
		// the new object.
		competitors.put(id, comp);
		
		// This covers races that already exist; together with the Race constructor, every race
		// ends up holding every competitor whatever the order of the calls.
		for (Race race : races.values()) race.addedCompetitor(comp);
		
		return comp;
	}
	
	public CompetitorClass addCompetitorClass(UUID id, String name) {
		CompetitorClass compclass = new CompetitorClass(id, name);
		compClasses.put(id, compclass);
		
		return compclass;
	}
	
	public ControlPoint addControlPoint(UUID id, String name, boolean hasTwoPoints) {
		// Coordinates stay NaN and m1/m2 stay 0 for a control point created this way.
		ControlPoint cp = new ControlPoint(id, name, null, hasTwoPoints);
		controlPoints.put(id, cp);
		
		return cp;
	}

	public ControlPoint addControlPoint(UUID id, String name, boolean hasTwoPoints, double lat1, double lat2, double lon1, double lon2) {
		return addControlPoint(id, name, null, hasTwoPoints, lat1, lat2, lon1, lon2);
	}
	
	public ControlPoint addControlPoint(UUID id, String name, String metadata, boolean hasTwoPoints, double lat1, 
			double lat2, double lon1, double lon2) {
		// m1 and m2 default to 0.0 here.
		return addControlPoint(id, name, metadata, hasTwoPoints, lat1, lat2, lon1, lon2, 0.0, 0.0);
	}
	
	public ControlPoint addControlPoint(UUID id, String name, String metadata, boolean hasTwoPoints, double lat1, 
			double lat2, double lon1, double lon2, double m1, double m2) {
		ControlPoint controlPoint = new ControlPoint(id, name, metadata, hasTwoPoints, lat1, lat2, lon1, lon2, m1, m2);
		controlPoints.put(id, controlPoint);
		
		return controlPoint;
	}
	
	public Route addRoute(UUID id, String name) {
		return addRoute(id, name, null);
	}
	
	public Route addRoute(UUID id, String name, String metadata) {
		Route route = new Route(id, name, metadata);
		routes.put(id, route);
		
		return route;
	}
	
	/**
	 * @return a collection of races -- never null.
	 */
	public Collection<Race> getRaceList() {
		// A live read-only view: later adds show up in it, and adding a race while iterating it
		// can fail the iteration.
		return Collections.unmodifiableCollection(races.values());
	}

	/**
	 * @return a collection of competitors -- never null.
	 */
	public Collection<Competitor> getCompetitorList() {
		return Collections.unmodifiableCollection(competitors.values());
	}
	
	/**
	 * @return a collection of competitor classes -- never null.
	 */
	public Collection<CompetitorClass> getCompetitorClassList() {
		return Collections.unmodifiableCollection(compClasses.values());
	}

	/**
	 * @return a collection of control points -- never null.
	 */
	public Collection<ControlPoint> getControlPointList() {
		return Collections.unmodifiableCollection(controlPoints.values());
	}

	/**
	 * @return a collection of routes -- never null.
	 */
	public Collection<Route> getRouteList() {
		return Collections.unmodifiableCollection(routes.values());
	}

	/**
	 * @param id of the race to search for
	 * @return the race or null if not found
	 */
	public Race getRaceById(UUID id) {
		return races.get(id);
	}
	
	/**
	 * @param id of the competitor to search for
	 * @return the competitor or null if not found
	 */
	public Competitor getCompetitorById(UUID id) {
		return competitors.get(id);
	}
	
	/**
	 * @param id of the competitor class to search for
	 * @return the competitor class or null if not found
	 */
	public CompetitorClass getCompetitorClassById(UUID id) {
		return compClasses.get(id);
	}

	/**
	 * @param id of the control point to search for
	 * @return the control point or null if not found
	 */
	public ControlPoint getControlPointById(UUID id) {
		return controlPoints.get(id);
	}

	/**
	 * @param id of the route to search for
	 * @return the route or null if not found
	 */
	public Route getRouteById(UUID id) {
		return routes.get(id);
	}
	
}
