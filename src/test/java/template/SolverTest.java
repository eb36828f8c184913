/*
 * Tests the static helpers of Solver on a five-city map, plus the pair enumeration of
 * AuctionTemplate; AuctionTemplateTest reuses MAP, city and task. The pickup and delivery helpers
 * build fresh Action objects, which are compared by equals or indexOf with the actions inside a
 * Solution. The tests therefore count on two actions being equal when their operation and task
 * match. initialSolution is chained, each call taking the previous solution and one more task, and
 * solve then works on the result.
 */
package template;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import logist.task.Task;
import logist.topology.Topology;
import logist.topology.Topology.City;
import template.Solver.Action;
import template.Solver.CustomVehicle;
import template.Solver.Solution;

public class SolverTest {

    // A - B - C - D - E in a row, 10 apart, plus longer direct roads A - C and A - E
    static final Topology MAP = new Topology(new String[] {"A", "B", "C", "D", "E"},
        new int[][] {{0, 1, 10}, {1, 2, 10}, {2, 3, 10}, {3, 4, 10}, {0, 2, 30}, {0, 4, 50}});

    /**
     * Shortest routes follow the row: A - C at 30 loses to A - B - C at 20, and A - E at 50 loses
     * to 40.
     */
    static City city(int id) { return MAP.cities().get(id); }

    static Task task(int id, int from, int to, int weight) {
        return new Task(id, city(from), city(to), weight, 0);
    }

    private static Action pickup(Task t) { return new Action(Action.Operation.PICKUP, t); }
    private static Action delivery(Task t) { return new Action(Action.Operation.DELIVERY, t); }

    @Test
    public void checkCapacityRefusesARouteOverCapacityPartWay() {
        CustomVehicle v = new CustomVehicle(0, true, 10, 1, city(0));
        Task t1 = task(1, 0, 1, 6);
        Task t2 = task(2, 1, 2, 6);
        // Picking up both tasks carries 12 against a capacity of 10, while one task at a time
        // carries at most 6.
        assertFalse(Solver.checkCapacity(v, new ArrayList<>(Arrays.asList(
            pickup(t1), pickup(t2), delivery(t1), delivery(t2)))));
        assertTrue(Solver.checkCapacity(v, new ArrayList<>(Arrays.asList(
            pickup(t1), delivery(t1), pickup(t2), delivery(t2)))));
    }

    @Test
    public void initialSolutionPlacesEachTaskOnAVehicleThatCarriesIt() {
        CustomVehicle small = new CustomVehicle(0, true, 10, 1, city(0));
        CustomVehicle big = new CustomVehicle(1, true, 20, 1, city(4));
        List<CustomVehicle> vehicles = Arrays.asList(small, big);
        Task first = task(0, 0, 1, 5);

        // A null solution starts from empty routes; the first task is expected on big, not on
        // small, though both can carry weight 5.
        Solution s = Solver.initialSolution(null, vehicles, first);
        assertEquals(Arrays.asList(pickup(first), delivery(first)), s.getActions().get(big));
        assertTrue(s.getActions().get(small).isEmpty());

        Task light = task(1, 1, 2, 8);
        assertEquals(Arrays.asList(pickup(light), delivery(light)),
            Solver.initialSolution(s, vehicles, light).getActions().get(small));
        Task heavy = task(2, 2, 3, 15);
        // Weight 15 fits only big, and the new task is expected ahead of the task big already
        // holds.
        assertEquals(Arrays.asList(pickup(heavy), delivery(heavy), pickup(first), delivery(first)),
            Solver.initialSolution(s, vehicles, heavy).getActions().get(big));
        // Weight 25 exceeds both capacities, so no solution is given.
        assertNull(Solver.initialSolution(s, vehicles, task(3, 3, 4, 25)));
    }

    @Test
    public void solveKeepsEveryTaskPickedUpBeforeDeliveryAndCostsNoMore() {
        List<CustomVehicle> vehicles = Arrays.asList(new CustomVehicle(0, true, 30, 2, city(0)),
            new CustomVehicle(1, true, 30, 3, city(4)));
        List<Task> tasks = Arrays.asList(task(0, 0, 4, 5), task(1, 4, 0, 5), task(2, 1, 3, 5),
            task(3, 3, 1, 5));
        Solution initial = null;
        for (Task t: tasks) {
            initial = Solver.initialSolution(initial, vehicles, t);
        }

        Solution solved = Solver.solve(initial, vehicles, tasks, 100);

        assertTrue(solved.getCost() <= initial.getCost());
        List<Action> seen = new ArrayList<>();
        for (CustomVehicle v: vehicles) {
            List<Action> route = solved.getActions().get(v);
            for (Task t: tasks) {
                // A task on no route gives -1 twice and passes, but a task split across vehicles
                // fails on the route that holds its pickup, where the delivery index is -1.
                assertTrue(route.indexOf(pickup(t)) <= route.indexOf(delivery(t)));
            }
            seen.addAll(route);
        }
        // Eight actions in all, with each of the eight expected ones present, rule out duplicates.
        assertEquals(2 * tasks.size(), seen.size());
        for (Task t: tasks) {
            assertTrue(seen.contains(pickup(t)) && seen.contains(delivery(t)));
        }

        // a single vehicle has no other vehicle to move a task to
        List<CustomVehicle> single = vehicles.subList(0, 1);
        Solution alone = Solver.initialSolution(null, single, tasks.get(0));
        assertEquals(alone.getCost(), Solver.solve(alone, single, tasks, 50).getCost(), 1e-9);
    }

    @Test
    public void getCostIsThePlannedDistanceTimesTheCostPerKm() {
        CustomVehicle cheap = new CustomVehicle(0, true, 10, 3, city(0));
        CustomVehicle dear = new CustomVehicle(1, true, 20, 5, city(4));
        // The task is expected on dear, and the empty route of cheap adds nothing to the cost.
        Solution s = Solver.initialSolution(null, Arrays.asList(cheap, dear), task(0, 1, 3, 5));
        // E -> D -> C -> B (30), then B -> C -> D (20), at 5 per km
        assertEquals(250, s.getCost(), 1e-9);
    }

    @Test
    public void chooseGivesTheIncreasingPairs() {
        List<int[]> pairs = new AuctionTemplate().choose(5, 2);
        int[][] expected = {{0, 1}, {0, 2}, {0, 3}, {0, 4}, {1, 2}, {1, 3}, {1, 4}, {2, 3},
            {2, 4}, {3, 4}};
        // assertArrayEquals compares the nested int arrays element by element, so both the pairs
        // and their order must match. That is all C(5, 2) = 10 pairs, each ascending inside and
        // listed in lexicographic order.
        assertArrayEquals(expected, pairs.toArray(new int[0][]));
    }
}
