/*
 * Maps a fixed set of emoji code points to drawable resources and marks them in text by attaching
 * EmojiSpan objects over each matching code point. The static initializer fills a sparse lookup
 * map and an ordered key list side by side, so the list gives palette order while the map gives
 * resource ids. The text methods wrap a string in a SpannableStringBuilder, strip old emoji spans,
 * then scan it one code point at a time. getPageEmojis cuts the ordered keys into pages of code
 * point and resource pairs. All state is static and filled once when the class loads.
 */
package org.galdarix.common.emoji;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Pair;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.galdarix.R;
import org.galdarix.common.util.StringUtil;

public class EmojiHandler
{

	/**
	 * Size handed to each EmojiSpan by the overloads that take no size argument.
	 */
	public static final int EMOJI_SIZE = 40;
	/**
	 * Number of emojis per page in getPageEmojis; the 91 registered keys give pages of 20, 20, 20,
	 * 20 and 11.
	 */
	public static final int EMOJI_PAGE_SIZE = 20;
	
	///////////////////////////////////////////////////////////////////////////	
	/////////////////// EMOJIS ///////////////////
	///////////////////////////////////////////////////////////////////////////	

	private static final SparseIntArray sEmojisMap = new SparseIntArray(150) ;

	/**
	 * Holds the same code points as sEmojisMap in insertion order, which SparseIntArray does not
	 * keep because it stores keys sorted, and getPageEmojis walks this list to lay out the
	 * palette.
	 */
	public final static List<Integer> emojisKeys = new LinkedList<Integer>();

	static {
		
		// Each emoji needs both lines: a key missing from the list never appears on a page, and a
		// key missing from the map is never rendered and pairs with resource 0.
		sEmojisMap.put(0x1f604, R.drawable.emoji_1f604);
		emojisKeys.add(0x1f604);
		sEmojisMap.put(0x1f603, R.drawable.emoji_1f603);
		emojisKeys.add(0x1f603);
		sEmojisMap.put(0x1f600, R.drawable.emoji_1f600);
		emojisKeys.add(0x1f600);
		sEmojisMap.put(0x1f60a, R.drawable.emoji_1f60a);
		emojisKeys.add(0x1f60a);
		sEmojisMap.put(0x263a, R.drawable.emoji_263a);
		emojisKeys.add(0x263a);
		sEmojisMap.put(0x1f609, R.drawable.emoji_1f609);
		emojisKeys.add(0x1f609);
		sEmojisMap.put(0x1f60d, R.drawable.emoji_1f60d);
		emojisKeys.add(0x1f60d);
		sEmojisMap.put(0x1f618, R.drawable.emoji_1f618);
		emojisKeys.add(0x1f618);
		sEmojisMap.put(0x1f61a, R.drawable.emoji_1f61a);
		emojisKeys.add(0x1f61a);
		sEmojisMap.put(0x1f617, R.drawable.emoji_1f617);
		emojisKeys.add(0x1f617);
		sEmojisMap.put(0x1f619, R.drawable.emoji_1f619);
		emojisKeys.add(0x1f619);
		sEmojisMap.put(0x1f61c, R.drawable.emoji_1f61c);
		emojisKeys.add(0x1f61c);
		sEmojisMap.put(0x1f61d, R.drawable.emoji_1f61d);
		emojisKeys.add(0x1f61d);
		sEmojisMap.put(0x1f61b, R.drawable.emoji_1f61b);
		emojisKeys.add(0x1f61b);
		sEmojisMap.put(0x1f633, R.drawable.emoji_1f633);
		emojisKeys.add(0x1f633);
		sEmojisMap.put(0x1f601, R.drawable.emoji_1f601);
		emojisKeys.add(0x1f601);
		sEmojisMap.put(0x1f614, R.drawable.emoji_1f614);
		emojisKeys.add(0x1f614);
		sEmojisMap.put(0x1f60c, R.drawable.emoji_1f60c);
		emojisKeys.add(0x1f60c);
		sEmojisMap.put(0x1f612, R.drawable.emoji_1f612);
		emojisKeys.add(0x1f612);
		sEmojisMap.put(0x1f61e, R.drawable.emoji_1f61e);
		emojisKeys.add(0x1f61e);
		sEmojisMap.put(0x1f623, R.drawable.emoji_1f623);
		emojisKeys.add(0x1f623);
		sEmojisMap.put(0x1f622, R.drawable.emoji_1f622);
		emojisKeys.add(0x1f622);
		sEmojisMap.put(0x1f602, R.drawable.emoji_1f602);
		emojisKeys.add(0x1f602);
		sEmojisMap.put(0x1f62d, R.drawable.emoji_1f62d);
		emojisKeys.add(0x1f62d);
		sEmojisMap.put(0x1f62a, R.drawable.emoji_1f62a);
		emojisKeys.add(0x1f62a);
		sEmojisMap.put(0x1f625, R.drawable.emoji_1f625);
		emojisKeys.add(0x1f625);
		sEmojisMap.put(0x1f630, R.drawable.emoji_1f630);
		emojisKeys.add(0x1f630);
		sEmojisMap.put(0x1f605, R.drawable.emoji_1f605);
		emojisKeys.add(0x1f605);
		sEmojisMap.put(0x1f613, R.drawable.emoji_1f613);
		emojisKeys.add(0x1f613);
		sEmojisMap.put(0x1f629, R.drawable.emoji_1f629);
		emojisKeys.add(0x1f629);
		sEmojisMap.put(0x1f62b, R.drawable.emoji_1f62b);
		emojisKeys.add(0x1f62b);
		sEmojisMap.put(0x1f628, R.drawable.emoji_1f628);
		emojisKeys.add(0x1f628);
		sEmojisMap.put(0x1f631, R.drawable.emoji_1f631);
		emojisKeys.add(0x1f631);
		sEmojisMap.put(0x1f620, R.drawable.emoji_1f620);
		emojisKeys.add(0x1f620);
		sEmojisMap.put(0x1f621, R.drawable.emoji_1f621);
		emojisKeys.add(0x1f621);
		sEmojisMap.put(0x1f624, R.drawable.emoji_1f624);
		emojisKeys.add(0x1f624);
		sEmojisMap.put(0x1f616, R.drawable.emoji_1f616);
		emojisKeys.add(0x1f616);
		sEmojisMap.put(0x1f606, R.drawable.emoji_1f606);
		emojisKeys.add(0x1f606);
		sEmojisMap.put(0x1f60b, R.drawable.emoji_1f60b);
		emojisKeys.add(0x1f60b);
		sEmojisMap.put(0x1f637, R.drawable.emoji_1f637);
		emojisKeys.add(0x1f637);
		
		sEmojisMap.put(0x1f60e, R.drawable.emoji_1f60e);
		emojisKeys.add(0x1f60e);
		sEmojisMap.put(0x1f634, R.drawable.emoji_1f634);
		emojisKeys.add(0x1f634);
		sEmojisMap.put(0x1f635, R.drawable.emoji_1f635);
		emojisKeys.add(0x1f635);
		sEmojisMap.put(0x1f632, R.drawable.emoji_1f632);
		emojisKeys.add(0x1f632);
		sEmojisMap.put(0x1f61f, R.drawable.emoji_1f61f);
		emojisKeys.add(0x1f61f);
		sEmojisMap.put(0x1f626, R.drawable.emoji_1f626);
		emojisKeys.add(0x1f626);
		sEmojisMap.put(0x1f627, R.drawable.emoji_1f627);
		emojisKeys.add(0x1f627);
		sEmojisMap.put(0x1f608, R.drawable.emoji_1f608);
		emojisKeys.add(0x1f608);
		sEmojisMap.put(0x1f62e, R.drawable.emoji_1f62e);
		emojisKeys.add(0x1f62e);
		sEmojisMap.put(0x1f62c, R.drawable.emoji_1f62c);
		emojisKeys.add(0x1f62c);
		sEmojisMap.put(0x1f610, R.drawable.emoji_1f610);
		emojisKeys.add(0x1f610);
		sEmojisMap.put(0x1f615, R.drawable.emoji_1f615);
		emojisKeys.add(0x1f615);
		sEmojisMap.put(0x1f62f, R.drawable.emoji_1f62f);
		emojisKeys.add(0x1f62f);
		sEmojisMap.put(0x1f636, R.drawable.emoji_1f636);
		emojisKeys.add(0x1f636);
		sEmojisMap.put(0x1f607, R.drawable.emoji_1f607);
		emojisKeys.add(0x1f607);
		sEmojisMap.put(0x1f60f, R.drawable.emoji_1f60f);
		emojisKeys.add(0x1f60f);
		sEmojisMap.put(0x1f611, R.drawable.emoji_1f611);
		emojisKeys.add(0x1f611);
		sEmojisMap.put(0x1f63a, R.drawable.emoji_1f63a);
		emojisKeys.add(0x1f63a);
		sEmojisMap.put(0x1f638, R.drawable.emoji_1f638);
		emojisKeys.add(0x1f638);
		sEmojisMap.put(0x1f63b, R.drawable.emoji_1f63b);
		emojisKeys.add(0x1f63b);
		sEmojisMap.put(0x1f63d, R.drawable.emoji_1f63d);
		emojisKeys.add(0x1f63d);
		sEmojisMap.put(0x1f63c, R.drawable.emoji_1f63c);
		emojisKeys.add(0x1f63c);
		sEmojisMap.put(0x1f640, R.drawable.emoji_1f640);
		emojisKeys.add(0x1f640);
		sEmojisMap.put(0x1f63f, R.drawable.emoji_1f63f);
		emojisKeys.add(0x1f63f);
		sEmojisMap.put(0x1f639, R.drawable.emoji_1f639);
		emojisKeys.add(0x1f639);
		sEmojisMap.put(0x1f63e, R.drawable.emoji_1f63e);
		emojisKeys.add(0x1f63e);
		
		sEmojisMap.put(0x2728, R.drawable.emoji_2728);
		emojisKeys.add(0x2728);
		sEmojisMap.put(0x270a, R.drawable.emoji_270a);
		emojisKeys.add(0x270a);
		sEmojisMap.put(0x270c, R.drawable.emoji_270c);
		emojisKeys.add(0x270c);
		sEmojisMap.put(0x270b, R.drawable.emoji_270b);
		emojisKeys.add(0x270b);
		sEmojisMap.put(0x261d, R.drawable.emoji_261d);
		emojisKeys.add(0x261d);
		sEmojisMap.put(0x1f646, R.drawable.emoji_1f646);
		emojisKeys.add(0x1f646);
		sEmojisMap.put(0x1f645, R.drawable.emoji_1f645);
		emojisKeys.add(0x1f645);
		sEmojisMap.put(0x1f647, R.drawable.emoji_1f647);
		emojisKeys.add(0x1f647);
		sEmojisMap.put(0x2764, R.drawable.emoji_2764);
		emojisKeys.add(0x2764);
		sEmojisMap.put(0x2b50, R.drawable.emoji_2b50);
		emojisKeys.add(0x2b50);
		sEmojisMap.put(0x2600, R.drawable.emoji_2600);
		emojisKeys.add(0x2600);
		sEmojisMap.put(0x26c5, R.drawable.emoji_26c5);
		emojisKeys.add(0x26c5);
		sEmojisMap.put(0x2601, R.drawable.emoji_2601);
		emojisKeys.add(0x2601);
		sEmojisMap.put(0x26a1, R.drawable.emoji_26a1);
		emojisKeys.add(0x26a1);
		sEmojisMap.put(0x2614, R.drawable.emoji_2614);
		emojisKeys.add(0x2614);
		sEmojisMap.put(0x2744, R.drawable.emoji_2744);
		emojisKeys.add(0x2744);
		sEmojisMap.put(0x26c4, R.drawable.emoji_26c4);
		emojisKeys.add(0x26c4);
		sEmojisMap.put(0x2709, R.drawable.emoji_2709);
		emojisKeys.add(0x2709);
		sEmojisMap.put(0x2712, R.drawable.emoji_2712);
		emojisKeys.add(0x2712);
		sEmojisMap.put(0x270f, R.drawable.emoji_270f);
		emojisKeys.add(0x270f);
		sEmojisMap.put(0x26bd, R.drawable.emoji_26bd);
		emojisKeys.add(0x26bd);
		sEmojisMap.put(0x26be, R.drawable.emoji_26be);
		emojisKeys.add(0x26be);
		sEmojisMap.put(0x2615, R.drawable.emoji_2615);
		emojisKeys.add(0x2615);
		sEmojisMap.put(0x2708, R.drawable.emoji_2708);
		emojisKeys.add(0x2708);
		sEmojisMap.put(0x2757, R.drawable.emoji_2757);
		emojisKeys.add(0x2757);
	}
	

	/**
	 * All members are static, so the class is used without instances.
	 */
	private EmojiHandler()
	{
		// not instantiate.
	}

	/**
	 * SparseIntArray.get returns 0 for an absent key, and replaceEmojis treats 0 as "not an
	 * emoji".
	 */
	public static int getEmojiResource(int codePoint)
	{
		return sEmojisMap.get(codePoint);
	}

	public static SpannableStringBuilder replaceEmojis(Context context, String text)
	{
		SpannableStringBuilder emojizeText;
		// When StringUtil.isEmpty reports the text empty, a new empty builder is returned and no
		// scan runs.
		if (StringUtil.isEmpty(text))
		{
			emojizeText = new SpannableStringBuilder("");
		}
		else
		{
			emojizeText = new SpannableStringBuilder(text);
			emojizeText = replaceEmojis(context, emojizeText);
		}

		return emojizeText;
	}

	/**
	 * Same as the two-argument form but forwards the caller's size to every EmojiSpan it creates.
	 */
	public static SpannableStringBuilder replaceEmojis(Context context, String text, int emojiSize)
	{
		SpannableStringBuilder emojizeText;
		if (StringUtil.isEmpty(text))
		{
			emojizeText = new SpannableStringBuilder("");
		}
		else
		{
			emojizeText = new SpannableStringBuilder(text);
			emojizeText = replaceEmojis(context, emojizeText, emojiSize);
		}

		return emojizeText;
	}

	/**
	 * Uses EMOJI_SIZE as the span size.
	 */
	public static SpannableStringBuilder replaceEmojis(Context context, SpannableStringBuilder text)
	{
		return replaceEmojis(context, text, EMOJI_SIZE);
	}

	/**
	 * Changes the given builder in place and returns that same object, so callers may ignore the
	 * return value.
	 */
	public static SpannableStringBuilder replaceEmojis(Context context,
	        SpannableStringBuilder text,
	        int emojiSize)
	{
		int length = text.length();
		// Clearing earlier EmojiSpans first lets the same builder be processed again, for example
		// at another size, without spans piling up on one emoji.
		EmojiSpan[] emojis = text.getSpans(0, length, EmojiSpan.class);
		for (int i = 0; i < emojis.length; i++)
		{
			text.removeSpan(emojis[i]);
		}

		// The index moves by whole code points, never by single chars; length stays valid because
		// adding spans does not change the text.
		for (int i = 0; i < length;)
		{
			int resource = 0;
			// codePointAt joins a surrogate pair into one value, so 0x1f604 at index i gives
			// charCount 2 and its span covers i to i+2, while 0x263a gives charCount 1.
			int codePoint = Character.codePointAt(text, i);
			int charCount = Character.charCount(codePoint);

			// Only code points above 255 are looked up as emojis
			if (codePoint > 0xFF)
			{
				resource = getEmojiResource(codePoint);
			}

			// A resource of 0 means the code point was skipped as 255 or below, or is not
			// registered.
			if (resource > 0)
			{
				// With SPAN_EXCLUSIVE_EXCLUSIVE, text typed at either edge of the emoji is not
				// pulled into the span.
				text.setSpan(new EmojiSpan(context, resource, emojiSize), i, i + charCount, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			i += charCount;
		}

		return text;
	}

	/**
	 * Returns one list per page, each holding up to EMOJI_PAGE_SIZE pairs of code point and
	 * drawable id in emojisKeys order.
	 */
	public static List<List<Pair<Integer, Integer>>> getPageEmojis(Context context)
	{
		List<List<Pair<Integer, Integer>>> listEmojis = new ArrayList<List<Pair<Integer, Integer>>>();
		int keysIndex = 0;
		List<Pair<Integer, Integer>> emojis = null;
		for (Integer codePoint : emojisKeys)
		{

			// A new page starts whenever the running index is a multiple of 20, i.e. at 0, 20, 40,
			// 60 and 80 for the 91 keys; because index 0 always opens a page, emojis is set before
			// the first add.
			if (keysIndex % EMOJI_PAGE_SIZE == 0)
			{
				emojis = new ArrayList<Pair<Integer, Integer>>();
				listEmojis.add(emojis);
			}

			keysIndex++;
			// The resource comes from sEmojisMap, so the pair is (code point, drawable id) as
			// registered in the static block.
			emojis.add(new Pair<Integer, Integer>(codePoint, sEmojisMap.get(codePoint)));
		}
		return listEmojis;
	}

	/**
	 * Character.toChars gives two chars for a code point above 0xFFFF, such as 0x1f604, and one
	 * char for one like 0x263a, so the string holds the full emoji either way.
	 */
	public final static String newString(int codePoint)
	{
		return new String(Character.toChars(codePoint));
	}

}
