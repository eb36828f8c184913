// Stand-in for the logist platform: how likely a task is between two cities, and its weight.
package logist.task;

import logist.topology.Topology.City;

public class TaskDistribution {
    private final double[][] probability;
    private final int[][] weight;

    // both indexed by [pickup city id][delivery city id]
    public TaskDistribution(double[][] probability, int[][] weight) {
        this.probability = probability;
        this.weight = weight;
    }

    public double probability(City from, City to) { return probability[from.id][to.id]; }
    public int weight(City from, City to) { return weight[from.id][to.id]; }
}
