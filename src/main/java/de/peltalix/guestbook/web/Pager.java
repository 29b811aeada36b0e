/*
 * Works out page-based navigation for a tab: the clamped current page, the 1-based range of items
 * shown, neighbouring pages and a list of page links with gaps. offset() turns the page back into
 * a zero-based row offset.
 */
package de.peltalix.guestbook.web;

import java.util.ArrayList;
import java.util.List;

public record Pager(String tab, int page, int pages, int total, int from, int to, int prev, int next, List<Integer> links) {
    public static Pager of(String tab, int page, int total, int per) {
        // Zero items still give one page. The requested page is clamped to 1..pages, so page 0 or
        // page 99 land on the first or last page.
        int pages = Math.max(1, (total + per - 1) / per), p = Math.min(Math.max(page, 1), pages);
        int from = total > 0 ? (p - 1) * per + 1 : 0, to = total > 0 ? Math.min(p * per, total) : 0;
        // Page numbers around the current page plus first and last; 0 marks a gap.
        List<Integer> links = new ArrayList<>(); int last = 0;
        // With 10 pages and p = 6 the result is [1, 0, 3, 4, 5, 6, 7, 8, 9, 10]. No gap is added
        // before 10 because it follows 9 directly.
        for (int i = 1; i <= pages; i++) if (i == 1 || i == pages || (i >= p - 3 && i <= p + 3)) { if (last != 0 && i > last + 1) links.add(0); links.add(i); last = i; }
        // prev and next are 0 when there is no such page.
        return new Pager(tab, p, pages, total, from, to, p > 1 ? p - 1 : 0, p < pages ? p + 1 : 0, List.copyOf(links));
    }
    public int offset(int per) { return (page - 1) * per; }
}
