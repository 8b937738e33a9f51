package com.alvano.mayi.tools;

import static org.junit.Assert.assertEquals;

import com.alvano.mayi.bean.SupportsBean;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules under the jobs: how the city list is spelt and sorted. */
public class ToolsTest {

	@Test
	public void cityNamesToPinyin() {
		CharacterParser parser = CharacterParser.getInstance();
		assertEquals("hangzhou", parser.getSelling("杭州"));
		assertEquals("lvliang", parser.getSelling("吕梁"));
		assertEquals("3hao", parser.getSelling("3号"));
	}

	private static SupportsBean city(String name, String title) {
		SupportsBean b = new SupportsBean();
		b.setName(name);
		b.setmTitle(title);
		return b;
	}

	@Test
	public void citiesSortByLetterThenPinyinWithHashLast() {
		List<SupportsBean> list = new ArrayList<>(Arrays.asList(city("3号城", "#"), city("深圳", "S"),
				city("上海", "S"), city("北京", "B"), city("#城", "#"), city("苏州", "S")));
		Collections.sort(list, new SupportPinyinComparator());
		StringBuilder names = new StringBuilder();
		for (SupportsBean b : list)
			names.append(b.getName()).append(' ');
		assertEquals("北京 上海 深圳 苏州 #城 3号城 ", names.toString());
	}
}
