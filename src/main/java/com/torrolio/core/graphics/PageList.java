/*
 * Keeps an ordered list of pages, each holding copy-on-write lists of entities, relationships and
 * notes. A cursor, currentIndex, is moved by the navigation methods, which return the page it
 * lands on. The constructor adds one page, so a new PageList starts with page 0 in place.
 */
package com.torrolio.core.graphics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import com.torrolio.core.layout.flow.Stroke;

public class PageList {
    public class Page {
        public CopyOnWriteArrayList<GraphicalEntity> shapes = new CopyOnWriteArrayList<>();
        public CopyOnWriteArrayList<GraphicalRelationship> relationships = new CopyOnWriteArrayList<>();
        public List<Stroke> notes = new CopyOnWriteArrayList<>();
    }

    public int currentIndex = 0;

    public List<PageList.Page> pages = new ArrayList<>();

    public PageList() {
        Page currentPage = new Page();
        pages.add(currentPage);
    }

    public Page getCurrentPage() {
        List<Page> pageList = pages;
        return pageList.get(currentIndex);
    }

    public Page nextPage() {
        List<Page> pageList = pages;

        Page currentPage = null;

        int nextIndex = currentIndex + 1;
        if(nextIndex >= pageList.size()) {
            // New pages are appended only below PageLimits.maxPages. With the default of 10,
            // indices 0 to 9 can exist; asking past index 9 returns null and leaves currentIndex
            // unchanged.
            if(nextIndex < PageLimits.maxPages) {
                currentPage = new Page();
                pageList.add(currentPage);
                currentIndex = nextIndex;
            } else {
                return null;
            }
        } else {
            currentPage = pageList.get(nextIndex);
            currentIndex = nextIndex;
        }
        return currentPage;
    }

    public Page goToPage(int newIndex) {
        List<Page> pageList = pages;
        int count = pageList.size();
        // Out-of-range indexes are clamped rather than rejected: with 3 pages, -2 goes to 0 and 7
        // goes to 2.
        if(newIndex < 0) {
            newIndex = 0;
        } else if(newIndex >= count) {
            newIndex = count - 1;
        }
        Page currentPage = pageList.get(newIndex);
        currentIndex = newIndex;
        return currentPage;
    }

    public int getPreviousIndex() {
        return currentIndex > 0 ? currentIndex - 1 : currentIndex;
    }

    public Page previousPage() {
        List<Page> pageList = pages;
        Page currentPage = null;
        int preIndex = currentIndex - 1;
        // On the first page the cursor stays at 0 and page 0 is returned again.
        if(preIndex < 0) {
            currentPage = pageList.get(0);
        } else {
            currentIndex = preIndex;
            currentPage = pageList.get(preIndex);
        }
        return currentPage;
    }

    /**
     * Empties every page's lists but keeps the pages themselves and the current index.
     */
    public void clearAll() {
        for(Page p : pages) {
            p.shapes.clear();
            p.notes.clear();
            p.relationships.clear();
        }
    }
}
