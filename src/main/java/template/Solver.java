package template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import logist.plan.Plan;
import logist.simulation.Vehicle;
import logist.task.Task;
import logist.topology.Topology;

public class Solver {

    // Action is one of the actions which the vehicle should do, it can be PICKUP or DELIVERY and the other field is for the task
    public static class Action {
        private Task task;

        enum Operation { PICKUP, DELIVERY }

        private Operation operation;

        public Action(Operation operation, Task task) {
            this.task = task;
            this.operation = operation;
        }

        @Override
        public String toString() {
            return operation + "(" + task.id + ")";
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null) return false;
            if (getClass() != o.getClass()) return false;
            final Action otherAction = (Action) o;
            // Equality uses the operation and task id only, so two Action objects built separately
            // for the same task are equal.
            if (this.operation == otherAction.operation && this.task.id == otherAction.getTask().id) {
                return true;
            }
            return false;
        }

        public Task getTask() { return task; }
        public Operation getOperation() { return operation; }
    }

    //HashMap extension which is cloneable
    public static class ClonableHashMap extends HashMap<CustomVehicle, ArrayList<Action>> {
        @Override
        public ClonableHashMap clone() {
            // Only the lists are copied; the CustomVehicle keys and the Action elements are the
            // same objects. CustomVehicle does not override equals, so every lookup must use the
            // very same instances that were used as keys.
            ClonableHashMap newHashMap = new ClonableHashMap();
            for (CustomVehicle vehicle: this.keySet()) {
                newHashMap.put(vehicle, (ArrayList<Action>) this.get(vehicle).clone());
            }
            return newHashMap;
        }
    }

    // Solution is a solution of the problem, it is an object of states
    public static class Solution {
        private ClonableHashMap actions;

        public Solution(ClonableHashMap actions) {
            this.actions = actions;
        }

        public ClonableHashMap getActions() { return actions; }

        @Override
        public String toString() {
            String result = "Solution:\n";
            for (CustomVehicle v: actions.keySet()) {
                // The output lists every vehicle with its full action sequence, which is why
                // chooseNeighbours can use it as a key to drop duplicate solutions.
                result += "Vehicle (" + v.id() + ") " + actions.get(v).toString() + "\n";
            }
            return result;
        }

        @Override
        public Solution clone() {
            return new Solution(actions.clone());
        }

        public List<CustomVehicle> getVehicles() {
            ArrayList<CustomVehicle> vehicles = new ArrayList<>(actions.keySet());
            // Sorting by id gives getPlans and getCost a fixed vehicle order, whatever order the
            // HashMap iterates in.
            Collections.sort(vehicles, new Comparator<CustomVehicle>() {
                @Override
                public int compare(CustomVehicle v1, CustomVehicle v2) {
                    return v1.id()-v2.id();
                }
            });
            return vehicles;
        }

        public CustomVehicle getRandomVehicle() {
            ArrayList<CustomVehicle> vehiclesWithTasks = new ArrayList<>();
            for (CustomVehicle v: this.getVehicles()) {
                if (actions.get(v).size() != 0) {
                    vehiclesWithTasks.add(v);
                }
            }
            // This throws if no vehicle has any action, because get is called on an empty list.
            return vehiclesWithTasks.get((int) Math.floor(Math.random()*vehiclesWithTasks.size()));
        }

        //Function for calculate the cost of a certain solution. Graph exploration, so polynomial complexity
        public double getCost() {
            double cost = 0;
            List<Plan> plans = this.getPlans();
            for (CustomVehicle v: this.getVehicles()) {
                // Plans come back in id-sorted vehicle order, so indexing them by v.id() matches
                // the right vehicle only when the ids are exactly 0..n-1.
                cost += plans.get(v.id()).totalDistance()*v.costPerKm();
            }
            return cost;
        }

        //Get a set of plans from a solution. Graph exploration too, so polynomial complexity
        public List<Plan> getPlans() {
            ArrayList<Plan> plans = new ArrayList<>();
            for (CustomVehicle v: this.getVehicles()) {
                if (actions.get(v).size() == 0) {
                    // Vehicles with no actions get Plan.EMPTY, which keeps one plan per vehicle so
                    // the positions line up.
                    plans.add(Plan.EMPTY);
                } else {
                    // Every plan starts at the home city, and a move is appended only when the
                    // next pickup or delivery city differs from the current one.
                    Plan plan = new Plan(v.homeCity(), new logist.plan.Action[0]);
                    Topology.City currentCity = v.homeCity();

                    for (Action action: actions.get(v)) {
                        if (action.getOperation() == Action.Operation.PICKUP) {
                            Task task = action.getTask();
                            if (currentCity.id != task.pickupCity.id) {
                                for (Topology.City city: currentCity.pathTo(task.pickupCity)) {
                                    plan.appendMove(city);
                                }
                                currentCity = task.pickupCity;
                            }
                            plan.appendPickup(task);
                        } else {
                            Task task = action.getTask();
                            if (currentCity.id != task.deliveryCity.id) {
                                for (Topology.City city: currentCity.pathTo(task.deliveryCity)) {
                                    plan.appendMove(city);
                                }
                                currentCity = task.deliveryCity;
                            }
                            plan.appendDelivery(task);
                        }
                    }
                    plans.add(plan);
                }
            }
            return plans;
        }
    }

    // CustomVehicle is a vehicle made specifically for this problem
    public static class CustomVehicle {
        private int id;
        private boolean real;
        private int capacity;
        private int costPerKm;
        private Topology.City homeCity;

        public CustomVehicle(int id, boolean real, int capacity, int costPerKm, Topology.City homeCity) {
            this.id = id;
            this.real = real;
            this.capacity = capacity;
            this.costPerKm = costPerKm;
            this.homeCity = homeCity;
        }

        public int id() { return id; }
        public boolean isReal() { return real; }
        public int capacity() { return capacity; }
        public int costPerKm() { return costPerKm; }
        public Topology.City homeCity() { return homeCity; }
    }

    //Function for getting a list of CustomVehicle, from a list of Vehicle
    public static List<CustomVehicle> getCustomVehicles(List<Vehicle> vehicles) {
        ArrayList<CustomVehicle> customVehicles = new ArrayList<>();
        for (Vehicle v: vehicles) {
            CustomVehicle customV = new CustomVehicle(v.id(), true, v.capacity(), v.costPerKm(), v.homeCity());
            customVehicles.add(customV);
        }
        return customVehicles;
    }

    //Function for checking whether the capacity of a vehicle is exceeded or not
    public static boolean checkCapacity(CustomVehicle vehicle, ArrayList<Action> vehicleActions) {
        boolean validCapacity = true;
        int leftCapacity = vehicle.capacity();

        // Actions are checked in order: a pickup reduces the free load and a delivery frees it
        // again. The check fails at the first point where the load goes over capacity, even if
        // later deliveries would bring it back down.
        for(Action action: vehicleActions) {
            if (action.getOperation() == Action.Operation.PICKUP) {
                leftCapacity -= action.getTask().weight;
                if (leftCapacity < 0) {
                    validCapacity = false;
                    break;
                }
            } else {
                leftCapacity += action.getTask().weight;
            }
        }
        return validCapacity;
    }

    //Function for getting the initial solution for the auction phase.
    public static Solution initialSolution(Solution lastSolution, List<CustomVehicle> vehicles, Task task) {
        //If the last solution is null, it means that we are in the beginning of the week, so we
        //take the biggest vehicle, and we put the task on it.
        if (lastSolution == null) {
            // Because the comparison is strict (>), ties go to the earliest vehicle in the list.
            // An empty vehicle list makes get(0) throw.
            CustomVehicle biggestVehicle = vehicles.get(0);
            for (CustomVehicle vehicle: vehicles) {
                if (vehicle.capacity() > biggestVehicle.capacity()) {
                    biggestVehicle = vehicle;
                }
            }

            ClonableHashMap actions = new ClonableHashMap();
            for (CustomVehicle vehicle: vehicles) {
                if (vehicle.id() == biggestVehicle.id()) {
                    ArrayList<Action> vehicleActions = new ArrayList<>();
                    vehicleActions.add(new Action(Action.Operation.PICKUP, task));
                    vehicleActions.add(new Action(Action.Operation.DELIVERY, task));
                    actions.put(vehicle, vehicleActions);
                } else {
                    // Vehicles without tasks still get an empty list, because later code calls
                    // actions.get(v).size() on every vehicle.
                    actions.put(vehicle, new ArrayList<>());
                }
            }

            return new Solution(actions);
        // If we are not in the beginning of the week, we add the new task on a feasible vehicle.
        } else {
            // The new pickup and delivery are placed at the head of the first vehicle, in list
            // order, that stays within capacity. If none fits, null is returned.
            ClonableHashMap actions = lastSolution.getActions().clone();
            for (CustomVehicle vehicle: vehicles) {
                ArrayList<Action> vehicleActions = (ArrayList<Action>) actions.get(vehicle).clone();
                vehicleActions.add(0, new Action(Action.Operation.PICKUP, task));
                vehicleActions.add(1, new Action(Action.Operation.DELIVERY, task));

                boolean validCapacity = checkCapacity(vehicle, vehicleActions);
                //If we find a vehicle satisfying capacity constraints, we assign the new task to that vehicle and return a new solution.
                if (validCapacity) {
                    actions.put(vehicle, vehicleActions);
                    return new Solution(actions);
                }
            }
            return null;
        }
    }

    private static double probability;
    private static Solution optimalSolution;

    //MAIN loop, finish before the timeout
    public static Solution solve(Solution initialSolution, List<CustomVehicle> vehicles, List<Task> tasks, long timeout_solve) {
        long time_start = System.currentTimeMillis();
        optimalSolution = initialSolution.clone();

        Solution currentSolution = initialSolution.clone();

        //ITERATIONS
        while(System.currentTimeMillis()-time_start < Math.max(timeout_solve - (tasks.size()*15), 30)) {
            // The search runs for max(timeout_solve - 15 * number of tasks, 30) ms. For example,
            // 1000 ms with 20 tasks gives 700 ms, while 100 tasks would go negative, so the floor
            // of 30 ms applies.
            probability = 0.99;
            // The probability is reset to 0.99 on every iteration, so chooseLocal takes the
            // cheapest neighbour 99% of the time and a random one otherwise.

            List<Solution> neighbours = chooseNeighbours(currentSolution.clone(), tasks);
            // When no other vehicle can take the moved task there is no neighbour, and the
            // current solution stays for this iteration.
            if (neighbours.isEmpty()) {
                continue;
            }
            currentSolution = chooseLocal(neighbours, vehicles, tasks);
            // Only a strictly cheaper solution replaces the best found so far. currentSolution may
            // be worse than the previous one when the random branch is taken.
            if (optimalSolution.getCost() > currentSolution.getCost()) {
                optimalSolution = currentSolution;
            }
        }

        return optimalSolution;
    }

    //Function for getting the neighbours of a solution: the first task of a random vehicle is moved to
    //each other vehicle, trying every position for its pickup and its delivery.
    public static List<Solution> chooseNeighbours(Solution solution, List<Task> tasks) {
        CustomVehicle randomVehicle = solution.getRandomVehicle();
        List<CustomVehicle> vehicles = solution.getVehicles();
        HashMap<String, Solution> solutions = new HashMap<>();

        for (CustomVehicle v: vehicles) {
            if (v.id() != randomVehicle.id()) {
                // Each clone gives every vehicle its own list, so removing from and inserting into
                // these lists leaves the input solution untouched; the Action objects themselves
                // are shared.
                ClonableHashMap actions = solution.getActions().clone();
                ArrayList<Action> randomVehicleActions = actions.get(randomVehicle);
                ArrayList<Action> vVehicleActions = actions.get(v);


                Action randomFirstPickup = randomVehicleActions.get(0);
                randomVehicleActions.remove(randomFirstPickup);

                Action randomFirstDelivery = new Action(Action.Operation.DELIVERY, randomFirstPickup.getTask());
                // This remove finds the delivery through Action.equals, which compares only the
                // operation and task id, so a freshly built Action matches the stored one.
                randomVehicleActions.remove(randomFirstDelivery);

                vVehicleActions.add(0, randomFirstPickup);
                vVehicleActions.add(1, randomFirstDelivery);

                boolean validCapacity = checkCapacity(v, vVehicleActions);

                if (validCapacity) {
                    actions.put(randomVehicle, randomVehicleActions);
                    actions.put(v, vVehicleActions);
                    Solution alternativeSolution = new Solution(actions);
                    // Neighbours are keyed by their toString(), so two identical action
                    // assignments produce only one entry.
                    solutions.put(alternativeSolution.toString(), alternativeSolution);

                    ArrayList<Action> vehicleActions = (ArrayList<Action>) actions.get(v).clone();
                    Action newPickup = vehicleActions.get(0);
                    Action newDelivery = vehicleActions.get(1);
                    vehicleActions.remove(newPickup);
                    vehicleActions.remove(newDelivery);

                    // The delivery is inserted first at posDelivery, then the pickup at posPickup
                    // <= posDelivery, so the pickup always lands before the delivery. For example,
                    // with remaining [a,b], posDelivery=1 gives [a,D,b], then posPickup=0 gives
                    // [P,a,D,b] and posPickup=1 gives [a,P,D,b].
                    for (int posDelivery=1; posDelivery<=vehicleActions.size(); posDelivery++) {
                        for (int posPickup=0; posPickup<=posDelivery; posPickup++) {
                            ClonableHashMap newActions = alternativeSolution.getActions().clone();
                            ArrayList<Action> copyVehicleActions = (ArrayList<Action>) vehicleActions.clone();
                            copyVehicleActions.add(posDelivery, newDelivery);
                            copyVehicleActions.add(posPickup, newPickup);

                            boolean possible = checkCapacity(v, copyVehicleActions);

                            if (possible) {
                                newActions.put(v, copyVehicleActions);
                                Solution newSolution = new Solution(newActions);
                                solutions.put(newSolution.toString(), newSolution);
                            }
                        }
                    }
                }
            }
        }
        return new ArrayList<>(solutions.values());
    }

    //This function choose the best neighbour in the neighbours set to a given probability.
    //Linear complexity in the size of the neighbours set.
    public static Solution chooseLocal(List<Solution> solutions, List<CustomVehicle> vehicles, List<Task> tasks) {
        // solutions.get(0) throws on an empty list, so solve never passes one.
        if (Math.random() < probability) {
            Solution bestS = solutions.get(0);
            for(Solution solution: solutions) {
                if(solution.getCost() < bestS.getCost()) {
                    bestS = solution;
                }
            }
            return bestS;
        } else {
            return solutions.get((int) Math.floor(Math.random()*solutions.size()));
        }
    }

}
