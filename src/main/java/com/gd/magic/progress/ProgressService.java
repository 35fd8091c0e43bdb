/*
 * Tracks the progress of one long task per user session, kept under the session attribute
 * "progress". init creates a fresh Progress and returns its id, and update must pass that id. A
 * later init in the same session therefore turns updates for older tasks into no-ops. Without a
 * session, both calls only log.
 */
package com.gd.magic.progress;

import com.gd.magic.MagicFactory;
import com.gd.magic.Service;
import com.gd.magic.session.MagicSession;

import org.apache.log4j.Logger;

public class ProgressService implements Service {

	public static final String SESSION_TOKEN = "progress";

	public Progress getProgressInfo() {
		MagicSession session = MagicFactory.getHelper().getSession();
		if (session == null) {
			return null;
		}
		return (Progress) session.getAttribute(SESSION_TOKEN);
	}

	public Long init(Logger logger, String desc) {
		logger.debug(desc);
		MagicSession session = MagicFactory.getHelper().getSession();
		if (session == null) {
			return null;
		}
		Progress progress = new Progress();
		progress
				.setId(new Long((long) (System.currentTimeMillis() * Math.random())));
		progress.setPercent(0);
		progress.setDescription(desc);
		session.setAttribute(SESSION_TOKEN, progress);
		return progress.getId();
	}

	public void update(Logger logger, Long id, int percent, String desc) {
		logger.debug(desc);
		MagicSession session = MagicFactory.getHelper().getSession();
		if (session == null) {
			return;
		}
		Progress progress = (Progress) session.getAttribute(SESSION_TOKEN);
		// Clamped to 0..100, so 150 becomes 100 and -5 becomes 0.
		percent = Math.max(percent, 0);
		percent = Math.min(percent, 100);
		if (progress == null || !progress.getId().equals(id)) {
			return;
		}
		// Progress never moves back. At 40, an update to 30 is dropped along with its description,
		// while a second 40 is accepted.
		if (progress.getPercent() > percent) {
			return;
		}
		progress.setPercent(percent);
		progress.setDescription(desc);
	}

}
