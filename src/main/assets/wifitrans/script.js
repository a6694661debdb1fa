var current = 'video';

function showTab(name) {
    current = name;
    ['video', 'image'].forEach(function (n) {
        document.getElementById('tab_' + n).className = 'tab' + (n === name ? ' selected' : '');
        document.getElementById('list_' + n).className = 'list' + (n === name ? '' : ' hidden');
    });
}

function boxes() {
    return document.querySelectorAll('#list_' + current + ' input[type=checkbox]');
}

function toggleAll() {
    var all = boxes(), allChecked = all.length > 0;
    for (var i = 0; i < all.length; i++) allChecked = allChecked && all[i].checked;
    for (var j = 0; j < all.length; j++) all[j].checked = !allChecked;
    var button = document.getElementById('select_all');
    button.textContent = allChecked ? button.getAttribute('data-select') : button.getAttribute('data-unselect');
}

function downloadSelected() {
    var all = boxes();
    for (var i = 0; i < all.length; i++) {
        if (!all[i].checked) continue;
        var a = document.createElement('a');
        a.href = all[i].value;
        a.download = '';
        document.body.appendChild(a);
        a.click();
        document.body.removeChild(a);
    }
}
