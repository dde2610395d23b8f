/*
 * Rebuilds the shared warp maps from warps.yml each time the scheduler runs it.
 */
package pw.fentatix.compasshome;

import org.bukkit.scheduler.BukkitRunnable;

public class RefreshWarps extends BukkitRunnable {
	@Override
	public void run() {
		CompassHome.loadWarpsIntoMemory();
	}
}
