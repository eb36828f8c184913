// Stand-in for the logist platform: one step of a plan.
package logist.plan;

import logist.topology.Topology.City;

public class Action {
    final City moveTo; // the destination of a move, null for a pickup or a delivery
    private final String description;

    Action(City moveTo, String description) {
        this.moveTo = moveTo;
        this.description = description;
    }

    @Override
    public String toString() { return description; }
}
