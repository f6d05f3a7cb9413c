package service;

/**
 * Usage: ScoreLineSearch HOST PORT specific PROVINCE WENLI PICI YEAR
 *    or: ScoreLineSearch HOST PORT limit PROVINCE WENLI UPPER LOWER
 */
public class ScoreLineSearch {

	public static void main(String[] args) {
		ProInfoSearch search = new ProInfoSearch(args[0], Integer.parseInt(args[1]));
		if ("specific".equals(args[2])) {
			System.out.println(search.getScoreLine_specific(args[3], args[4], args[5], args[6]));
		} else if ("limit".equals(args[2])) {
			for (String entry : search.getScoreLine_byLimit(args[3], args[4], args[5], args[6])) {
				System.out.println(entry);
			}
		}
	}
}
