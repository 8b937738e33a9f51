/*
 * Orders SupportsBean cities by their mTitle letters, then by the pinyin that CharacterParser
 * makes of their names.
 */
package com.alvano.mayi.tools;

import com.alvano.mayi.bean.SupportsBean;

import java.util.Comparator;

/**
 * 按首字母排序城市，"#"排在最后，同一字母按拼音排序
 */
public class SupportPinyinComparator implements Comparator<SupportsBean> {

	@Override
	public int compare(SupportsBean o1, SupportsBean o2) {
		if (o1.getmTitle().equals(o2.getmTitle())) {
			CharacterParser parser = CharacterParser.getInstance();
			return parser.getSelling(o1.getName()).compareTo(parser.getSelling(o2.getName()));
		} else if (o1.getmTitle().equals("#")) {
			return 1;
		} else if (o2.getmTitle().equals("#")) {
			// With titles "B" and "#", o2 is "#", so -1 puts "B" first.
			return -1;
		}
		return o1.getmTitle().compareTo(o2.getmTitle());
	}
}
