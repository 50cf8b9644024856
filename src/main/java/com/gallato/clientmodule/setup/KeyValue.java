package com.gallato.clientmodule.setup;

import com.cydanex.utils.programparameters.ClientParameters;
import com.gallato.clientmodule.Competitor;
import com.gallato.clientmodule.ControlPoint;
import com.gallato.clientmodule.Event;
import com.gallato.clientmodule.Race;
import com.gallato.clientmodule.RaceCompetitor;
import com.gallato.clientmodule.Route;
import com.gallato.clientmodule.data.RouteData;
import com.gallato.clientmodule.data.containers.EventLocationContainer;
import com.gallato.clientmodule.data.containers.RouteContainer;

import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/*
Url example:
    EventID = 7AB4E35B-2C34-407F-8C86-9592880674C9
    EventName = Test Event with key value setup
    RaceID = B90B7ACA-CF3F-4FD6-B466-1854E819DE76
    RaceName = Test Race with key value setup
    RaceDataSheet = 5AED7DA1-7724-4433-8677-7E1D1A0D81F2
    Class1UUID = 821CBDF5-68F3-4F74-85C9-EE1BE8EC68D4
    Class1Name = Class 1
    Class2UUID = 7AA9D591-6D3C-4CEC-A1AF-9D807C21A07A
    Class2Name = Class 2
    ControlPoint1UUID = 8FD2E279-E7B2-4DA2-BE7F-466857C82F58
    ControlPoint1Name = Finish
    ControlPoint1DataSheet = 30DEEF0C-5394-44B3-BFCC-DB05B3DE4877
    ControlPoint1HasTwoPoints = false
    ControlPoint1Mark1Lat = 10
    ControlPoint1Mark2Lat = 20
    ControlPoint1Mark1Lon = -10
    ControlPoint1Mark2Lon = -20
    ControlPoint1Mark1M = 50
    ControlPoint1Mark2M = 60
    ControlPoint2UUID = 607129C7-1E33-4E02-B587-9EEFD87DA91F
    ControlPoint2Name = Start
    ControlPoint2HasTwoPoints = true
    ControlPoint2Mark1Lat = 123
    ControlPoint2Mark2Lat = 456
    ControlPoint2Mark1Lon = -321
    ControlPoint2Mark2Lon = -654
    ControlPoint2Mark1M = 20
    ControlPoint2Mark2M = 30
    Route1UUID = 105E61A3-416F-4E7D-81A6-3C0E38CEA06D
    Route1Description = Route for Competitor 1, class 1
    Route1DataSheet = 5FE3C577-3D68-4072-A63B-38C81350645C
    Route1ControlPoint1UUID = 8FD2E279-E7B2-4DA2-BE7F-466857C82F58
    Route1ControlPoint2UUID = 607129C7-1E33-4E02-B587-9EEFD87DA91F
    Comp1UUID = 24D83CA1-440E-4219-AE7A-8A4BE8332673
    Comp1ClassUUID = 7AA9D591-6D3C-4CEC-A1AF-9D807C21A07A
    Comp1Name = First Competitor in class 1
    Comp1NameShort = FC1C1
    Comp1Nationality = USA
    Comp1DataSheet = 2F3FBD4E-8428-4117-AB9C-C68D9200FAE9
    Comp1RouteUUID = 105E61A3-416F-4E7D-81A6-3C0E38CEA06D
    Comp2UUID = 5203402C-DB0D-4BD5-85BC-E9281EDFB635
    Comp2ClassUUID = 821CBDF5-68F3-4F74-85C9-EE1BE8EC68D4
    Comp2Name = First Competitor in class 2
    Comp2NameShort = FC2C2
    Comp2Nationality = USA
    Comp2DataSheet = 5A6BFEBF-5422-4D3B-BA6C-3AE1AF717458
    Comp2RouteUUID = 
    ...
*/

/**
 * This class provides {@link #setup(URL)} which parses parameters in URL
 * address and builds the competition data structure.
 * 
 */
public class KeyValue {

	private static String getString(ClientParameters param, String key) {
		// Missing parameters read as null, false or 0.0 instead of failing, so every key is
		// optional.
		return param.isParameter(key) ? param.getParameter(key) : null;
	}

	private static boolean getBoolean(ClientParameters param, String key) {
		return param.isParameter(key) ? param.getParameterBoolean(key) : false;
	}

	private static UUID getUUID(ClientParameters param, String key) {
		return param.isParameter(key) ? param.getParameterUUID(key) : null;
	}

	private static double getDouble(ClientParameters param, String key) {
		// A missing coordinate reads as 0.0 and cannot be told apart from an explicit zero.
		return param.isParameter(key) ? param.getParameterDouble(key) : 0.0;
	}

	/**
	 * Builds competition data structure filled with data from URL address read
	 * by {@link ClientParameters} object. It parses parameters in URL address
	 * like:
	 * <p>
	 * <hr/>
	 * <code>
	 * <pre>
	 * EventID = 7AB4E35B-2C34-407F-8C86-9592880674C9
	 * EventName = "Test event"
	 * RaceID = B90B7ACA-CF3F-4FD6-B466-1854E819DE76
	 * RaceName = "Test race"
	 * ...
	 * </pre>
	 * </code>
	 * <hr/>
	 * <p>
	 * After parsing appropriate data is added to competition structure. Then
	 * {@link EventLocationContainer} is set up with the parameters URL.
	 * 
	 * @param url
	 *            the URL
	 * @return the filled event object, or null if no event id is given
	 */
	public static Event setup(URL url) {
		// read parameters
		ClientParameters param = new ClientParameters(url);
		// setup default parameters
		param.SetupDefaultParameters(url);
		// data setup
		return setup(param);
	}

	/**
	 * @param param
	 *            the URL parameters
	 * @return the filled event object, or null if no event id is given
	 */
	public static Event setup(ClientParameters param) {
		int i;
		UUID id;
		Race race = null;
		Event event = null;

		// Without an event id nothing is built and the caller gets null.
		if ((id = getUUID(param, "EventID")) == null)
			return null;
		event = new Event(id, getString(param, "EventName"));

		// The race is optional; without it no competitor gets a route.
		if ((id = getUUID(param, "RaceID")) != null)
			race = event.addRace(id, getString(param, "RaceName"),
					getString(param, "RaceDataSheet"));

		String s;
		// Gaps are tolerated up to index 100; the loop stops at the first missing index above 100,
		// so numbering past 100 must be unbroken.
		for (i = 1; true; i++) {
			s = "Class" + i;
			if ((id = getUUID(param, s + "UUID")) != null)
				event.addCompetitorClass(id, getString(param, s + "Name"));
			else if (i > 100)
				break;
		}

		for (i = 1; true; i++) {
			s = "ControlPoint" + i;
			if ((id = getUUID(param, s + "UUID")) != null)
				event.addControlPoint(id, getString(param, s + "Name"),
						getString(param, s + "DataSheet"),
						getBoolean(param, s + "HasTwoPoints"),
						getDouble(param, s + "Mark1Lat"),
						getDouble(param, s + "Mark2Lat"),
						getDouble(param, s + "Mark1Lon"),
						getDouble(param, s + "Mark2Lon"),
						getDouble(param, s + "Mark1M"),
						getDouble(param, s + "Mark2M"));
			else if (i > 100)
				break;
		}

		// Routes are read after control points because they look control points up by id.
		for (i = 1; true; i++) {
			s = "Route" + i;
			if ((id = getUUID(param, s + "UUID")) != null) {
				Route route = event.addRoute(id,
						getString(param, s + "Description"),
						getString(param, s + "DataSheet"));
				// Keys become "Route1ControlPoint1UUID" and so on.
				s += "ControlPoint";
				List<ControlPoint> controlPoints = new LinkedList<ControlPoint>();
				for (int j = 1; true; j++) {
					// Any id that matches no known control point drops the whole list, so the
					// route keeps no route data.
					if ((id = getUUID(param, s + j + "UUID")) != null) {
						ControlPoint controlPoint = event
								.getControlPointById(id);
						if (controlPoint != null)
							controlPoints.add(controlPoint);
						else {
							// if any control point is missed, do not setup
							// route
							controlPoints.clear();
							break;
						}
					} else if (j > 100) {
						// Route data is stored only when at least one control point was found,
						// always with time 0.
						if (!controlPoints.isEmpty())
							RouteContainer.set(route, new RouteData(
									controlPoints, 0L));
						break;
					}
				}
			} else if (i > 100)
				break;
		}

		// The competitor scan runs to index 500 rather than 100, with the same gap rule.
		for (i = 1; true; i++) {
			s = "Comp" + i;
			if ((id = getUUID(param, s + "UUID")) != null) {
				// Classes are read before competitors so this id can be resolved.
				UUID classId = getUUID(param, s + "ClassUUID");
				Competitor competitor = event.addCompetitor(id, getString(param,
						s + "Name"), getString(param, s + "NameShort"),
						getString(param, s + "Nationality"),
						getString(param, s + "DataSheet"),
						classId != null ? event
								.getCompetitorClassById(classId) : null);
				UUID routeId = getUUID(param, s + "RouteUUID");
				// A route is set only when the race exists, the route id is known and the
				// competitor has an entry in that race.
				if (race != null && routeId != null) {
					Route route = event.getRouteById(routeId);
					RaceCompetitor racecomp = race
							.getRaceCompetitor(competitor);
					if (route != null && racecomp != null)
						racecomp.setRoute(route);
				}
			} else if (i > 500)
				break;
		}

		// Runs last so it sees the fully built event.
		EventLocationContainer.setup(event, param.getParametersURL());

		return event;
	}
}
