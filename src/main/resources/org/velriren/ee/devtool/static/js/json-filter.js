/* Text filter: an input with data-hdiv-filter="<id>" hides the entries of that element that do not
   contain the typed text */
window.HdivUi = window.HdivUi || {};
(function (ui) {
    ui.ready(function () {
        document.addEventListener('input', function (e) {
            var id = e.target.getAttribute && e.target.getAttribute('data-hdiv-filter');
            var target = id && document.getElementById(id);
            if (!target) {
                return;
            }
            var text = e.target.value.toLowerCase();
            var items = target.querySelectorAll('.hdiv-item, tbody tr');
            for (var i = 0; i < items.length; i++) {
                items[i].style.display = items[i].textContent.toLowerCase().indexOf(text) >= 0 ? '' : 'none';
            }
        });
    });
})(window.HdivUi);
