/* Tabs: a link with data-hdiv-tab="<id>" shows that tab and hides the others */
window.HdivUi = window.HdivUi || {};
(function (ui) {
    ui.showTab = function (id) {
        var tabs = document.querySelectorAll('.hdiv-tab');
        for (var i = 0; i < tabs.length; i++) {
            tabs[i].className = tabs[i].id === id ? 'hdiv-tab active' : 'hdiv-tab';
        }
        var links = document.querySelectorAll('[data-hdiv-tab]');
        for (var j = 0; j < links.length; j++) {
            links[j].className = links[j].getAttribute('data-hdiv-tab') === id ? 'active' : '';
        }
        if (ui.onTab) {
            ui.onTab(id);
        }
    };
    ui.ready(function () {
        document.addEventListener('click', function (e) {
            var id = e.target.getAttribute && e.target.getAttribute('data-hdiv-tab');
            if (id) {
                e.preventDefault();
                ui.showTab(id);
            }
        });
        var first = document.querySelector('[data-hdiv-tab]');
        if (first) {
            ui.showTab(first.getAttribute('data-hdiv-tab'));
        }
    });
})(window.HdivUi);
