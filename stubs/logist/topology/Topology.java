// Stand-in for the logist platform: the map, its cities and the shortest routes between them.
package logist.topology;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Topology {
    private final List<City> cities = new ArrayList<>();
    private final double[][] distance; // shortest route distance between city ids
    private final int[][] next; // next city on the shortest route between city ids

    // routes: {city id, city id, distance}, both ways
    public Topology(String[] names, int[][] routes) {
        int n = names.length;
        distance = new double[n][n];
        next = new int[n][n];
        for (int i = 0; i < n; i++) {
            cities.add(new City(i, names[i]));
            Arrays.fill(distance[i], Double.POSITIVE_INFINITY);
            distance[i][i] = 0;
        }
        for (int[] route: routes) {
            distance[route[0]][route[1]] = route[2];
            distance[route[1]][route[0]] = route[2];
            next[route[0]][route[1]] = route[1];
            next[route[1]][route[0]] = route[0];
        }
        // Floyd-Warshall
        for (int k = 0; k < n; k++) {
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < n; j++) {
                    if (distance[i][k] + distance[k][j] < distance[i][j]) {
                        distance[i][j] = distance[i][k] + distance[k][j];
                        next[i][j] = next[i][k];
                    }
                }
            }
        }
    }

    public List<City> cities() { return cities; }

    public class City {
        public final int id;
        private final String name;

        private City(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public double distanceTo(City city) { return distance[id][city.id]; }

        // the cities along the shortest route, this one left out, the destination included
        public List<City> pathTo(City city) {
            List<City> path = new ArrayList<>();
            for (int at = id; at != city.id; at = next[at][city.id]) {
                path.add(cities.get(next[at][city.id]));
            }
            return path;
        }

        @Override
        public String toString() { return name; }
    }
}
