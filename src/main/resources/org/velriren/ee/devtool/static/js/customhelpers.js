/* Small helpers shared by the configuration page and the report */
window.HdivUi = window.HdivUi || {};
(function (ui) {
    ui.esc = function (s) {
        return String(s === undefined || s === null ? '' : s).replace(/&/g, '&amp;').replace(/</g, '&lt;')
            .replace(/>/g, '&gt;').replace(/"/g, '&quot;').replace(/'/g, '&#39;');
    };
    ui.raw = function (s) {
        return s === undefined || s === null ? '' : String(s);
    };
    ui.get = function (url, callback) {
        var xhr = new XMLHttpRequest();
        xhr.open('GET', url);
        xhr.onload = function () {
            callback(xhr.responseText, xhr.status);
        };
        xhr.onerror = function () {
            callback('', 0);
        };
        xhr.send();
    };
    ui.message = function (text) {
        var el = document.getElementById('hdiv-message');
        if (el) {
            el.textContent = text;
        }
    };
    ui.ready = function (fn) {
        if (document.readyState === 'loading') {
            document.addEventListener('DOMContentLoaded', fn);
        } else {
            fn();
        }
    };
})(window.HdivUi);
