/*
 * Holds one machine's server data as maps keyed by Long plus a list of worker names, all created
 * empty. There are no setters, and each getter returns the stored collection itself, so callers
 * fill and change the data through it.
 */
package com.pelviria.roastingintelligence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotConsistencyCheck;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.Scheduled;

/**
 * What the server sends for a machine, kept in the cache (cache/cache.json) between runs.
 */
public class Data {

    /**
     * LinkedHashMap keeps entries in insertion order, so iterating any of these maps follows the
     * order the entries were put.
     */
    private Map<Long, Machine> machines = new LinkedHashMap<>();
    private Map<Long, Profile> profiles = new LinkedHashMap<>();
    private Map<Long, Lot> lots = new LinkedHashMap<>();
    /** Reference roast by profile id. */
    private Map<Long, Roast> references = new LinkedHashMap<>();
    private Map<Long, Scheduled> schedules = new LinkedHashMap<>();
    /** Synced roasts of the machine by lot id. */
    private Map<Long, Roast> roasts = new LinkedHashMap<>();
    /**
     * Worker names in the order they were added; the list does not prevent duplicates.
     */
    private List<String> workers = new ArrayList<>();
    /** Consistency check by lot id. */
    private Map<Long, LotConsistencyCheck> checks = new LinkedHashMap<>();

    /**
     * Not a copy: a put or remove through this map changes this Data.
     */
    public Map<Long, Machine> getMachines() {
        return machines;
    }

    public Map<Long, Profile> getProfiles() {
        return profiles;
    }

    public Map<Long, Lot> getLots() {
        return lots;
    }

    public Map<Long, Roast> getReferences() {
        return references;
    }

    public Map<Long, Scheduled> getSchedules() {
        return schedules;
    }

    public Map<Long, Roast> getRoasts() {
        return roasts;
    }

    public List<String> getWorkers() {
        return workers;
    }

    public Map<Long, LotConsistencyCheck> getChecks() {
        return checks;
    }
}
