/*
 * Provides one shared RuleBasedCollator that orders digits first, then Latin letters. The letters
 * ă, â, đ, ê, ô, ơ and ư each sort right after their base letter. Upper and lower case differ only
 * at the weakest level.
 */
package vn.obvato.android.utils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.RuleBasedCollator;

/**
 * Singleton
 * 
 */
public final class VietnameseCollator implements Serializable {
	private static final long										serialVersionUID	= 1L;

	private transient RuleBasedCollator								mCollator;

	/**
	 * For example, d < đ < e, so "đa" sorts after "dz" and before "e".
	 */
	public final static String										RULE_VIETNAMESE		= "< 0 < 1 < 2 < 3 < 4 < 5 < 6 < 7 < 8 < 9"
																						+ "< a, A < ă, Ă < â, Â < b, B"
																						+ "< c, C < d, D < đ, Đ < e, E < ê, Ê < f, F"
																						+ "< g, G < h, H < i, I < j, J < k, K < l, L < m, M"
																						+ "< n, N < o, O < ô, Ô < ơ, Ơ < p, P < q, Q"
																						+ "< r, R < s, S < t, T < u, U < ư, Ư < v, V"
																						+ "< w, W < x, X < y, Y < z, Z";

	/**
	 * Singleton using lazy-holder pattern
	 */
	private static class VietnameseCollatorLoader {
		private static final VietnameseCollator	INSTANCE	= new VietnameseCollator();
	}

	public static VietnameseCollator getInstance() {
		return VietnameseCollatorLoader.INSTANCE;
	}

	private VietnameseCollator() {
		try {
			mCollator = new RuleBasedCollator(RULE_VIETNAMESE);
		}
		catch (ParseException ex) {
			mCollator = null;
		}

		// INSTANCE is still null while the holder class initialises, so only that first
		// construction passes this check.
		if (VietnameseCollatorLoader.INSTANCE != null) {
			throw new IllegalStateException("VietnameseCollator already instantiated");
		}
	}

	// Make singleton from deserialize operation.
	private VietnameseCollator readResolve() {
		return VietnameseCollatorLoader.INSTANCE;
	}

	/**
	 * Returns null if the rule string failed to parse.
	 */
	public RuleBasedCollator getRuleCollator() {
		return mCollator;
	}
}
