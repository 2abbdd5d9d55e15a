// Velrerex Reader page script: the text to share / note / look up
function getShareStr() {
	return window.getSelection().toString().replace(/\s+/g, ' ');
}
function epubParaText(index) {
	var p = document.body.children[index - 1];
	EpubJS.paraContent(p ? p.textContent.replace(/\s+/g, ' ') : '');
}
