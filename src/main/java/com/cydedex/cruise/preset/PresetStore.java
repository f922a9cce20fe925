/*
 * Holds one shared list behind static synchronized methods, so each call locks the class and sees
 * a whole load, rename or removal.
 */
package com.cydedex.cruise.preset;

import com.cydedex.cruise.model.PositionListResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The preset positions of the camera last loaded (CruisePositionManager.loadPositions), kept in
 * cruise order and changed in place when one is renamed or deleted.
 */
public class PresetStore {

    private static final List<PositionListResponse.Position> positions = new ArrayList<>();

    public static synchronized void setPositions(List<PositionListResponse.Position> list) {
        positions.clear();
        if (list != null) {
            // Copies the entries into the store's own list. The Position objects themselves are
            // shared with the caller, so a rename shows in both.
            positions.addAll(list);
        }
    }

    public static synchronized int getCount() {
        return positions.size();
    }

    public static synchronized void updateName(String ppId, String name) {
        for (PositionListResponse.Position position : positions) {
            // Every entry with that id is renamed; a null id matches none.
            if (position.pp_id != null && position.pp_id.equals(ppId)) {
                position.name = name;
            }
        }
    }

    public static synchronized void removePresets(List<String> ppIds) {
        for (Iterator<PositionListResponse.Position> it = positions.iterator(); it.hasNext(); ) {
            // An entry whose pp_id is null is removed only if ppIds holds null.
            if (ppIds.contains(it.next().pp_id)) {
                it.remove();
            }
        }
    }
}
