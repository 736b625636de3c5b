/*
 * Plain holder for one evaluated word: its name, an index string and an integer score. index has a
 * setter only.
 */
package com.pridero.p11;

//评测结果中的一个单词
class xmlModle {
	private String name;
	private String index;
	private int danCiScore;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public int getDanCiScore() {
		return danCiScore;
	}

	public void setDanCiScore(int danCiScore) {
		this.danCiScore = danCiScore;
	}
}
