// Velrerex Reader page script: metrics, text selection, note underlines (called by EpubWebView through EpubJS)
function epubPara(n) {
	while (n && n.parentNode != document.body) n = n.parentNode;
	return n;
}
// per body child: top y of its first fragment, bottom y of its last, start page and end page (1-based)
function epubMetrics(pageW, what) {
	var c = document.body.children, s = [], e = [], p = [], q = [], x = window.scrollX, y = window.scrollY;
	for (var i = 0; i < c.length; i++) {
		var r = c[i].getClientRects();
		if (!r.length) { s.push(0); e.push(0); p.push(1); q.push(1); continue; }
		var a = r[0], b = r[r.length - 1];
		s.push(Math.round(a.top + y)); e.push(Math.round(b.bottom + y));
		p.push(Math.floor((a.left + x) / pageW) + 1); q.push(Math.floor((b.left + x) / pageW) + 1);
	}
	var d = document.documentElement;
	EpubJS.metrics(d.scrollWidth, d.scrollHeight, s.join(), e.join(), p.join(), q.join(), what);
}
function epubReport() {
	var sel = window.getSelection();
	if (!sel.rangeCount || sel.isCollapsed) return;
	var r = sel.getRangeAt(0), p = epubPara(r.startContainer);
	if (!p) return;
	var pre = document.createRange();
	pre.setStart(p, 0);
	pre.setEnd(r.startContainer, r.startOffset);
	var off = pre.toString().replace(/\s+/g, ' ').replace(/^ /, '').length;
	var rs = r.getClientRects(), a = rs[0], b = rs[rs.length - 1];
	EpubJS.selected(getShareStr(), parseInt(p.id), off, a.left, a.top, a.bottom, b.right, b.bottom);
}
function epubSelectAt(x, y) {
	var r = document.caretRangeFromPoint(x, y), sel = window.getSelection();
	if (!r || !epubPara(r.startContainer)) return;
	sel.removeAllRanges();
	sel.addRange(r);
	sel.modify('move', 'backward', 'word');
	sel.modify('extend', 'forward', 'word');
	epubReport();
}
function epubSetHandle(start, x, y) {
	var r = document.caretRangeFromPoint(x, y), sel = window.getSelection();
	if (!r || !sel.rangeCount) return;
	var cur = sel.getRangeAt(0).cloneRange();
	if (start) cur.setStart(r.startContainer, r.startOffset);
	else cur.setEnd(r.startContainer, r.startOffset);
	if (cur.collapsed) return;
	sel.removeAllRanges();
	sel.addRange(cur);
	epubReport();
}
// a tap on an underlined note (span with the note id inside a paragraph)
function epubNoteAt(x, y) {
	for (var e = document.elementFromPoint(x, y); e && e != document.body && e.parentNode != document.body; e = e.parentNode) {
		if (e.tagName == 'SPAN' && e.id) {
			var b = e.getBoundingClientRect();
			EpubJS.noteTouched(parseInt(e.id), b.left, b.top, b.right, b.bottom);
			return;
		}
	}
}
function replaceParagraphText(id, html) {
	var c = document.body.children;
	for (var i = 0; i < c.length; i++)
		if (c[i].id == id) c[i].innerHTML = html;
}
