/* Shows the JSON of the API, instrumentation and coverage tabs as indented text */
window.HdivUi = window.HdivUi || {};
(function (ui) {
    ui.renderJson = function (target, text) {
        var shown = text;
        try {
            shown = JSON.stringify(JSON.parse(text), null, 2);
        } catch (e) {
            // not JSON: shown as it is
        }
        target.innerHTML = '<pre class="hdiv-json"></pre>';
        target.firstChild.textContent = shown || 'No data';
    };
})(window.HdivUi);
