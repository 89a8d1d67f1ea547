/*
 * Runs simulated traffic sensors for the demo radar units stored in the database. run() builds a
 * two-thread scheduled executor, loads every demo unit and hands each to addSimulator, which picks
 * a Doppler or Sidefire generator from the unit's radarType and schedules it every 60 seconds. The
 * futures are kept in tasks, keyed by the unit's ObjectId string, so removeSimulator can cancel
 * them. On each tick a generator takes a bounded random walk of average speed, derives the other
 * fields from it, and saves one reading through the Morphia datastore.
 */
package com.seltanex.solarnet;

import com.seltanex.info.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Simulates data for Smartzone demo sensors. */
public class SmartZoneDemoRadarSimulator extends Thread {

	final boolean testing = true;

	private static final String LOG_ID = "SmartZoneUnitSimulator";

	volatile boolean running = true;

	int type;
	/**
	 * These codes match the radarType values tested in addSimulator: 0 starts a Sidefire generator
	 * and 1 starts a Doppler generator.
	 */
	final int TYPE_SIDEFIRE = 0;
	final int TYPE_DOPPLER = 1;

	/**
	 * This is null until run() assigns it, so addSimulator and the start methods only work after
	 * run() has executed.
	 */
	ScheduledExecutorService packet_saving_executor_service;

	/** Sets up executor services for all radar units supported by this object. */
	public void run()
	{
		// Set up executor threads for generating and saving readings
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor( 2 );
		// The wrapper lets callers schedule work but not reconfigure the pool. The cancel policy
		// is set on the underlying executor so that cancelled generators are dropped from its work
		// queue.
		packet_saving_executor_service = Executors.unconfigurableScheduledExecutorService( executor );
		executor.setRemoveOnCancelPolicy( true );

		// An empty list schedules nothing, and the log line below then reports 0 units.
		List<SmartZoneDemoRadarUnit> units = SmartZoneDemoRadarUnit.getRadarSimUnits();

		for(SmartZoneDemoRadarUnit unit : units) {
			addSimulator(unit);
		}

		Log.info(LOG_ID, "Currently simulating data for " + units.size() + " demo radar units.");
	}

	// Map which keeps track of all running packet processors
	HashMap<String, ScheduledFuture<?> > tasks = new HashMap<>();

	/** Starts a Doppler generator */
	private void startDopplerGenerator(SmartZoneDemoRadarUnit unit) {
		DopplerDataGenerator dopplerDataGenerator = new DopplerDataGenerator(unit);
		// The Doppler task first runs immediately and then every 60 seconds. Its key is the
		// ObjectId string, which is the value removeSimulator expects.
		tasks.put(unit.id.toString(), packet_saving_executor_service.scheduleAtFixedRate(dopplerDataGenerator, 0, 60, TimeUnit.SECONDS));
	}

	/** Starts a Sidefire generator. */
	private void startSidefireGenerator(SmartZoneDemoRadarUnit unit) {
		SidefireDataGenerator sidefireDataGenerator = new SidefireDataGenerator(unit);
		// The Sidefire task starts one second after scheduling, so it is offset from Doppler tasks
		// scheduled at the same moment.
		tasks.put(unit.id.toString(), packet_saving_executor_service.scheduleAtFixedRate(sidefireDataGenerator, 1, 60, TimeUnit.SECONDS));
	}

	/** Adds a demo radar unit type. */
	public void addSimulator(SmartZoneDemoRadarUnit unit) {

		// Units whose radarType is neither 0 nor 1 get no generator and no entry in tasks.
		if (unit.radarType == 1) {
			startDopplerGenerator(unit);
		} else if(unit.radarType == 0) {
			startSidefireGenerator(unit);
		}
	}

	/** Removes a demo radar unit. */
	public void removeSimulator(String demoRadarUnitID) {
		// An unknown ID is ignored. cancel(false) lets a run that is in progress finish and stops
		// later runs. The map entry is kept.
		if (tasks.containsKey(demoRadarUnitID))
			tasks.get(demoRadarUnitID).cancel(false);
	}

	/** Generates data for a Doppler. */
	public class DopplerDataGenerator implements Runnable {

		int type;
		String unitID;
		/**
		 * The exponent applied to Math.random(); each run recomputes it before use. m is the
		 * largest step a count can move in one tick.
		 */
		double e = 2;
		int m = 10;
		int average;
		int bottomQuartile;
		int topQuartile;
		int count;
		int minCount;
		int maxCount;
		int prevCount;
		int calculatedAverage;

		public DopplerDataGenerator(SmartZoneDemoRadarUnit unit) {
			this.type = unit.radarType;
			this.unitID = unit.sensorID;
			this.average = unit.average;
			this.bottomQuartile = unit.bottomQ;
			this.topQuartile = unit.topQ;
			this.count = unit.count;
			// The unit's stored average speed is the starting point of the speed walk.
			prev_average = average;
		}

		// previous average
		public int prev_average;

		Random rand = new Random();

		/**This does all the work on finding values and saving objects to the database. */
		@Override
		public void run() {

			TransientRadarReading r = new TransientRadarReading();
			r.unitID = this.unitID;
			r.date = System.currentTimeMillis();

			int new_average = 0;

			boolean shouldDecrease = false;
			int low;
			int high;

			// finds the average speed using a pseudo-sensor curve and random number.
			if( prev_average >= 55) {
				shouldDecrease = true;
				low = 45;
				high = 50;
			} else if (prev_average <= 15) {
				shouldDecrease = false;
				low = 20;
				high = 25;
			} else {
				// 50 percent chance of increasing vs. 50 percent chance of decreasing
				shouldDecrease = shouldDecrease();

				if (shouldDecrease) {
					low = prev_average - 10;
					high = prev_average - 5;
				} else {
					low = prev_average + 5;
					high = prev_average + 10;
				}
			}

			// nextInt(high - low + 1) + low includes both ends; for low 45 and high 50 that is
			// nextInt(6) + 45, giving 45 to 50.
			new_average = rand.nextInt(high - low + 1) + low;
			// prev_average is updated here, before randomize runs, so the saved count comes from
			// the new speed and not the old one.
			prev_average = new_average;

			// finds the amount of cars in every 60 seconds.
			int car_length = 17;
			// Trace for speed 40: ceil(40/20) = 2, so the result is (17 + 34) / (1.467 * 40) = 51
			// / 58.68 ≈ 0.87.
			double max_cars_per_second = (car_length + Math.ceil(new_average / 20) * car_length) / (1.467 * new_average);
			double min_cars_per_second = .05;

			// count / 60 is integer division, so any count below 60 contributes 0 here.
			e = (((count / 60) - min_cars_per_second) / (max_cars_per_second - min_cars_per_second)) + .5;

			if(shouldDecrease) {
				// A random value in [0, 1) raised to e and multiplied by m gives a step from 0 up
				// to but not including 10, which moves the running count field in the same
				// direction as the speed.
				count = (int) (count - Math.pow(Math.random(), e)*m);
			} else {
				count = (int) (count + Math.pow(Math.random(), e)*m);
			}


			if (count < 3) {
				count = 3;
			}

			// the increasing or decreasing will be randomized using the randomize() method.

			r.average = new_average;
			calculatedAverage = r.average;
			// The saved count is not the count field. randomize derives it from prev_average,
			// which already holds the new speed.
			r.count = (int) randomize("count", prev_average, 0, 0, new_average, shouldDecrease);
			r.bottomQuartile = (int) randomize("bottomQuartile", 0, 0, 0, new_average, shouldDecrease);
			r.topQuartile = (int) randomize("topQuartile", 0, 0, 0, new_average, shouldDecrease);
			SolarNetServer.getMorphiaDS().save(r);
		}

		/** Find the new reading for the specific reading type. */
		public double randomize(String tag, int prev_average, int min, int max, int new_average, boolean shouldDecrease) {
			double value = 0.0;

			if (tag.equals("count")) {

				int car_length = 17;

				// finds the amount of cars in every 60 seconds.
				double max_cars_per_second = (car_length + Math.ceil(new_average / 20) * car_length) / (1.467 * new_average);
				double min_cars_per_second = .05;

				// Trace for speed 40: 40/60 is 0, so e = (0 - 0.05) / (0.87 - 0.05) + 0.5 ≈ 0.44.
				// With a random value of 0.5 on an increase, 0.5^0.44 * 10 ≈ 7.4, and the value is
				// 47.
				e = ((((double)(prev_average/60) - min_cars_per_second) / (max_cars_per_second - min_cars_per_second)) + .5);

				if(shouldDecrease) {
					value = (int) (prev_average - Math.pow(Math.random(), e)*m);
				} else {
					value = (int) (prev_average + Math.pow(Math.random(), e)*m);
				}

			} else if (tag.equals("bottomQuartile")) {
				// For a speed of 40, the bottom quartile is 10 and the top quartile is 30.
				value = calculatedAverage * .25;
			} else if (tag.equals("topQuartile")) {
				value = calculatedAverage * .75;
			}


			if (tag.equals("count")) {
				if (value < 3.0) {
					value = 3.0;
				}
			}




			return value;
		}
	}

	/** 50/50 chance of returning true */
	public static boolean shouldDecrease() {
		// This is used only when the previous speed is strictly between 15 and 55; outside that
		// band the direction is forced.
		return (Math.random() < 0.5);
	}

	/** Generates data for a Sidefire. */
	public class SidefireDataGenerator implements Runnable {

		int type;
		String unitID;
		int lane;
		double e = 2;
		int m = 10;
		int average;
		int eightyFiveSpeed;
		int volume;
		int occupancy;
		int gap;
		int class1count;
		int class2count;
		int class3count;
		int class4count;
		int minCount;
		int maxCount;
		int prevCount;
		int calculatedVolume;
		int calculatedAverage;

		public SidefireDataGenerator(SmartZoneDemoRadarUnit unit) {

			this.type = unit.radarType;
			this.unitID = unit.sensorID;
			this.lane = unit.lane;
			this.average = unit.average;
			this.eightyFiveSpeed = unit.eightyFiveSpeed;
			this.volume = unit.volume;
			this.occupancy = unit.avgOccupancy;
			this.gap = unit.gap;
			this.class1count = unit.class1Count;
			this.class2count = unit.class2Count;
			this.class3count = unit.class3Count;
			this.class4count = unit.class4Count;
			// Both the speed walk and the first volume are seeded from the unit's stored average
			// speed.
			prev_average = average;
		}

		// previous average
		public int prev_average;

		Random rand = new Random();

		/** This does all the work on finding values and saving objects to the database. */
		@Override
		public void run() {

			WavetronixRadarReading r = new WavetronixRadarReading();
			r.unitID = this.unitID;
			r.date = System.currentTimeMillis();
			r.lane = lane;

			int new_average = 0;

			boolean shouldDecrease = false;
			int low;
			int high;

			// finds the average speed using a pseudo-sensor curve and random number.
			if( prev_average >= 55) {
				shouldDecrease = true;
				low = 45;
				high = 50;
			} else if (prev_average <= 15) {
				shouldDecrease = false;
				low = 20;
				high = 25;
			} else {
				// 50 percent chance of increasing vs. 50 percent chance of decreasing
				shouldDecrease = shouldDecrease();


				if (shouldDecrease) {
					low = prev_average - 10;
					high = prev_average - 5;
				} else {
					low = prev_average + 5;
					high = prev_average + 10;
				}
			}

			// This uses the same inclusive bounded walk as the Doppler generator. prev_average is
			// updated only after the save, so the volume below is centred on the previous speed.
			new_average = rand.nextInt(high - low + 1) + low;

			// the increasing or decreasing will be randomized using the randomize() method.

			r.average = new_average;
			calculatedAverage = r.average;
			// The order of these calls matters. calculatedAverage must be set before
			// eightyFiveSpeed, and calculatedVolume before occupancy, gap and the class counts,
			// because randomize reads these fields.
			r.volume = (int) randomize("volume", prev_average, 0, 0, new_average, shouldDecrease);
			calculatedVolume = r.volume;
			r.eightyFiveSpeed = (int) randomize("eightyFiveSpeed", 0, 0, 0, new_average, shouldDecrease);
			r.averageOccupancy = (int) randomize("averageOccupancy", 0, 0, 0, new_average, shouldDecrease);
			r.gap = randomize("gap", 0, 0, 0, new_average, shouldDecrease);
			r.class1Count = (int) randomize("class1Count", 0, 0, 0, new_average, shouldDecrease);
			r.class2Count = (int) randomize("class2Count", 0, 0, 0, new_average, shouldDecrease);
			r.class3Count = (int) randomize("class3Count", 0, 0, 0, new_average, shouldDecrease);
			r.class4Count = (int) randomize("class4Count", 0, 0, 0, new_average, shouldDecrease);
			r.isLane = true;

			// The class shares add up to 99% and each is truncated, so the sum is usually short of
			// the volume. For volume 50 the classes are 6, 27, 15 and 0, totalling 48, and class 2
			// receives the missing 2 to become 29.
			int total_count = r.class1Count + r.class2Count + r.class3Count + r.class4Count;

			// Set class 2 count to be the rest of the volume.
			if (total_count < r.volume) {
				r.class2Count += (r.volume - total_count);
			}

			SolarNetServer.getMorphiaDS().save(r);

			// The new speed becomes the centre of the next tick's volume and the base of the next
			// speed walk.
			prev_average = new_average;

		}

		/** Find the new reading for the specific reading type. */
		public double randomize(String tag, int prev_average, int min, int max, int new_average, boolean shouldDecrease) {

			double value = 0.0;

			if (tag.equals("volume")) {
				int car_length = 17;

				// finds the amount of cars in every 60 seconds.
				double max_cars_per_second = (car_length + Math.ceil(new_average / 20) * car_length) / (1.467 * new_average);
				double min_cars_per_second = .05;

				// prev_average / 60 uses integer division before the cast, so speeds under 60
				// contribute 0 to the exponent.
				e = ((((double)(prev_average/60) - min_cars_per_second) / (max_cars_per_second - min_cars_per_second)) + .5);

				if(shouldDecrease) {
					value = (int) (prev_average - Math.pow(Math.random(), e)*m);
				} else {
					value = (int) (prev_average + Math.pow(Math.random(), e)*m);
				}
			} else if (tag.equals("eightyFiveSpeed")) {
				value = calculatedAverage * .85;
			} else if (tag.equals("averageOccupancy")) {

				// derives the average occupancy from the volume
				if(shouldDecrease) {
					// Occupancy follows the direction of the speed: a drop gives 90% of the volume
					// and a rise gives 110%.
					value = calculatedVolume * .9;
				} else {
					value = calculatedVolume * 1.1;
				}
			} else if (tag.equals("gap")) {


				// This is integer division, and the volume is at least 3 at this point, so the
				// divisor is never zero. For example, a volume of 30 gives 2000.
				value = 60000 / calculatedVolume;
			} else if (tag.equals("class1Count")) {

				value = (int) ((calculatedVolume) * .12);
			} else if (tag.equals("class2Count")) {
				value = (int) ((calculatedVolume) * .55);
			} else if (tag.equals("class3Count")) {
				value = (int) ((calculatedVolume) * .31);
			} else if (tag.equals("class4Count")) {
				value = (int) ((calculatedVolume) * .01);
			}


			if (tag.equals("volume")) {
				if (value < 3.0) {
					value = 3.0;
				}
			} else if (tag.equals("gap")) {
				// Negative results are clamped only here. Gap falls back to 500, and the class
				// counts are clamped to 0.
				if (value < 0.0) {
					value = 500.0;
				}
			} else if (tag.equals("class1Count")) {
				if (value < 0.0) {
					value = 0.0;
				}
			} else if (tag.equals("class2Count")) {
				if (value < 0.0) {
					value = 0.0;
				}
			} else if (tag.equals("class3Count")) {
				if (value < 0.0) {
					value = 0.0;
				}
			} else if (tag.equals("class4Count")) {
				if (value < 0.0) {
					value = 0.0;
				}
			}

			return value;
		}
	}

	/**
	 * Logs a message under this class's log ID.
	 */
	public void p(String s) {
		Log.info(LOG_ID, s);
	}
}
