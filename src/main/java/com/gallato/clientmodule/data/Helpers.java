/*
 * Resolves ids that arrive with received data to the event model's race competitor, control point
 * or route. Each lookup returns null for an unknown id and logs a warning naming that id, so
 * callers get null rather than an exception and must check for it.
 */
package com.gallato.clientmodule.data;

import com.cydanex.autolog.Logger;
import com.gallato.clientmodule.Competitor;
import com.gallato.clientmodule.ControlPoint;
import com.gallato.clientmodule.Event;
import com.gallato.clientmodule.Race;
import com.gallato.clientmodule.RaceCompetitor;
import com.gallato.clientmodule.Route;

import java.util.UUID;

/**
 * Finds the objects of the model that received data names; an unknown id gives null and a
 * warning.
 */
class Helpers
{
	static RaceCompetitor lookupRaceCompetitor(Event event, Race race, UUID competitorId, Logger logger)
	{
		Competitor comp = event.getCompetitorById(competitorId);
		// A competitor the event knows but who is not entered in this race also gives null, and it
		// gets the same warning as an id the event lacks.
		RaceCompetitor racecomp = (comp == null) ? null : race.getRaceCompetitor(comp);
		if (racecomp == null)
			logger.warn("Unknown competitor " + competitorId + " in race " + race.getName());
		return racecomp;
	}

	static ControlPoint lookupControlPoint(Event event, UUID controlPointId, Logger logger)
	{
		ControlPoint cp = event.getControlPointById(controlPointId);
		if (cp == null)
			logger.warn("Unknown control point " + controlPointId);
		return cp;
	}

	static Route lookupRoute(Event event, UUID routeId, Logger logger)
	{
		Route route = event.getRouteById(routeId);
		if (route == null)
			logger.warn("Unknown route " + routeId);
		return route;
	}
}
