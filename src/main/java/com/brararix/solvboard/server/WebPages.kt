/*
 * Builds complete mobile HTML pages for three flows: downloading a shared board, casting a vote,
 * and checking in or out of attendance. Every page uses one common shell that supplies styling,
 * Arabic/English/French text tables and helpers. Each public function takes one identifier,
 * escapes it for a JavaScript string literal, and puts it into that flow's script. The finished
 * script then replaces the shell's script token. After loading, each page calls the server's JSON
 * endpoints under /api and redraws the whole app element through its own render function.
 */
package com.brararix.solvboard.server

/** Static mobile pages. `__SCRIPT__`, `__CODE__` and `__ID__` are substitution tokens, not Kotlin $-templating. */
object WebPages {

    /**
     * Shared page frame whose script block only sets up language and escaping helpers. The
     * language comes from the stored sb_lang value, else the first two letters of the browser
     * language, and falls back to en when no table exists for it; for example "fr-CA" becomes fr.
     * The t function looks in the current table, then the English table, then returns the key
     * itself. setLang stores the choice, switches the document to right-to-left for ar, and calls
     * render only if the page script has defined one. Page scripts must pass every server-supplied
     * text through esc before putting it in innerHTML.
     */
    private const val Shell = """
<!doctype html><html lang="en"><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width,initial-scale=1,viewport-fit=cover">
<meta name="robots" content="noindex"><title>Digital Panel</title>
<style>
:root{--bg:#f4f6fb;--card:#fff;--ink:#0f172a;--sub:#475569;--acc:#2563eb;--line:#e2e8f0;--ok:#16a34a}
@media (prefers-color-scheme:dark){:root{--bg:#0b1220;--card:#162033;--ink:#f1f5f9;--sub:#94a3b8;--acc:#60a5fa;--line:#26334d}}
*{box-sizing:border-box}body{margin:0;font-family:system-ui,-apple-system,"Segoe UI",Tahoma,Arial,sans-serif;background:var(--bg);color:var(--ink);-webkit-text-size-adjust:100%}
header{display:flex;align-items:center;justify-content:space-between;padding:14px 16px;position:sticky;top:0;background:var(--bg);z-index:2}
header b{font-size:18px}.lang button{border:1px solid var(--line);background:var(--card);color:var(--ink);border-radius:8px;padding:6px 10px;margin:0 2px;font-size:14px}
main{max-width:720px;margin:0 auto;padding:0 16px 40px}.card{background:var(--card);border:1px solid var(--line);border-radius:16px;padding:16px;margin:12px 0}
h1{font-size:22px;margin:8px 0}.sub{color:var(--sub);font-size:14px}
.btn{display:block;width:100%;min-height:56px;border:0;border-radius:14px;background:var(--acc);color:#fff;font-size:18px;font-weight:600;margin:10px 0;text-align:center;text-decoration:none;line-height:56px;cursor:pointer}
.btn.alt{background:var(--card);color:var(--ink);border:1px solid var(--line)}
.pg img{width:100%;border-radius:12px;border:1px solid var(--line);display:block;margin:10px 0}
.opt{display:flex;align-items:center;gap:12px;min-height:60px;padding:12px 14px;border:2px solid var(--line);border-radius:14px;margin:10px 0;font-size:18px;cursor:pointer;background:var(--card)}
.opt input{width:24px;height:24px;accent-color:var(--acc)}.opt.sel{border-color:var(--acc)}
.bar{position:relative;height:44px;border-radius:12px;background:var(--line);overflow:hidden;margin:10px 0}
.bar i{position:absolute;inset:0 auto 0 0;background:var(--acc);opacity:.85;transition:width .4s}[dir=rtl] .bar i{inset:0 0 0 auto}
.bar span{position:relative;z-index:1;display:flex;justify-content:space-between;padding:0 14px;line-height:44px;font-weight:600}
.err{color:#dc2626}.ok{color:var(--ok)}
.nm{display:block;width:100%;min-height:52px;font-size:18px;padding:10px 14px;border:2px solid var(--line);border-radius:14px;background:var(--card);color:var(--ink);margin:6px 0 4px}
</style></head><body>
<header><b>Digital Panel</b><span class="lang"><button onclick="setLang('ar')">ع</button><button onclick="setLang('en')">EN</button><button onclick="setLang('fr')">FR</button></span></header>
<main id="app"></main>
<script>
const L={
en:{dl_pdf:"Download PDF",dl_img:"Download images (ZIP)",expired:"This link has expired or does not exist.",pages:"pages",vote:"Vote",submit:"Submit vote",thanks:"Thank you! Your vote was recorded.",already:"You have already voted on this device.",ended:"Voting has ended.",single:"Choose one option",multi:"Choose one or more options",results:"Live results",votes:"votes",pick:"Please choose an option.",total:"Total",name:"Your name",namehint:"Your teacher sees your name.",needname:"Please write your name.",ipvoted:"A vote was already sent from this connection (this phone, or a private window on it). Your teacher can see it.",attend:"Attendance",code:"Code on the board",checkin:"Check in",checkout:"Check out",isin:"You are checked in",isout:"You checked out",at:"at",thanksin:"Welcome! Scan the QR again when you leave to check out.",badcode:"The code is wrong or old: scan the QR again, or type the code on the board.",ipused:"Another phone already checked in from this connection. Ask your teacher.",wait:"You just checked in. Check out when you leave.",removed:"Your teacher removed this check-in.",closed:"Attendance is closed."},
ar:{dl_pdf:"تنزيل PDF",dl_img:"تنزيل الصور (ZIP)",expired:"انتهت صلاحية هذا الرابط أو أنه غير موجود.",pages:"صفحات",vote:"تصويت",submit:"إرسال التصويت",thanks:"شكراً لك! تم تسجيل صوتك.",already:"لقد صوّتَّ مسبقاً من هذا الجهاز.",ended:"انتهى التصويت.",single:"اختر خياراً واحداً",multi:"اختر خياراً أو أكثر",results:"النتائج المباشرة",votes:"أصوات",pick:"الرجاء اختيار خيار.",total:"المجموع",name:"اسمك",namehint:"المعلم يرى اسمك.",needname:"الرجاء كتابة اسمك.",ipvoted:"تم إرسال تصويت من هذا الاتصال من قبل (هذا الموبايل أو نافذة خاصة عليه). والمعلم يرى ذلك.",attend:"الحضور",code:"الرمز المكتوب على السبورة",checkin:"تسجيل الحضور",checkout:"تسجيل الانصراف",isin:"تم تسجيل حضورك",isout:"تم تسجيل انصرافك",at:"الساعة",thanksin:"أهلاً! امسح الرمز مرة أخرى عند خروجك لتسجيل الانصراف.",badcode:"الرمز خطأ أو قديم: امسح الـ QR مرة أخرى أو اكتب الرمز المكتوب على السبورة.",ipused:"سجّل موبايل آخر حضوره من هذا الاتصال. اسأل المعلم.",wait:"سجّلت حضورك الآن. سجّل الانصراف عند خروجك.",removed:"ألغى المعلم تسجيل الحضور هذا.",closed:"انتهى تسجيل الحضور."},
fr:{dl_pdf:"Télécharger le PDF",dl_img:"Télécharger les images (ZIP)",expired:"Ce lien a expiré ou n'existe pas.",pages:"pages",vote:"Vote",submit:"Envoyer mon vote",thanks:"Merci ! Votre vote est enregistré.",already:"Vous avez déjà voté depuis cet appareil.",ended:"Le vote est terminé.",single:"Choisissez une option",multi:"Choisissez une ou plusieurs options",results:"Résultats en direct",votes:"votes",pick:"Veuillez choisir une option.",total:"Total",name:"Votre nom",namehint:"Votre enseignant voit votre nom.",needname:"Veuillez écrire votre nom.",ipvoted:"Un vote a déjà été envoyé depuis cette connexion (ce téléphone, ou une fenêtre privée). L'enseignant le voit.",attend:"Présence",code:"Code au tableau",checkin:"Je suis là",checkout:"Je pars",isin:"Votre présence est enregistrée",isout:"Votre départ est enregistré",at:"à",thanksin:"Bienvenue ! Scannez à nouveau le QR en partant pour enregistrer votre départ.",badcode:"Le code est faux ou ancien : scannez à nouveau le QR, ou tapez le code du tableau.",ipused:"Un autre téléphone s'est déjà enregistré depuis cette connexion. Demandez à l'enseignant.",wait:"Vous venez d'arriver. Enregistrez votre départ en partant.",removed:"L'enseignant a retiré cet enregistrement.",closed:"La présence est fermée."}};
let lang=localStorage.getItem('sb_lang')||((navigator.language||'en').slice(0,2));if(!L[lang])lang='en';
function t(k){return (L[lang]||L.en)[k]||k}
function setLang(l){lang=l;localStorage.setItem('sb_lang',l);document.documentElement.lang=l;document.documentElement.dir=l=='ar'?'rtl':'ltr';if(window.render)render()}
function esc(s){return String(s).replace(/[&<>"']/g,c=>({'&':'&amp;','<':'&lt;','>':'&gt;','"':'&quot;',"'":'&#39;'}[c]))}
document.documentElement.lang=lang;document.documentElement.dir=lang=='ar'?'rtl':'ltr';
__SCRIPT__
</script></body></html>
"""

    /**
     * Share page script. The first render call comes after the single fetch finishes; before that,
     * a render triggered by setLang returns early because S is still null. Any non-OK response
     * shows the expiry message. S.pages decides how many page images appear, numbered from 1: with
     * pages=3 the page requests p/1.png, p/2.png and p/3.png, each loaded lazily. The PDF and ZIP
     * buttons are plain links to the server.
     */
    private const val ShareScript = """
const code='__CODE__';let S=null,bad=false;
async function load(){const r=await fetch('/api/share/'+code);if(!r.ok){bad=true}else S=await r.json();render()}
function render(){const a=document.getElementById('app');
if(bad){a.innerHTML='<div class="card err">'+t('expired')+'</div>';return}
if(!S){return}
let h='<h1>'+esc(S.title||'Digital Panel')+'</h1><div class="sub">'+S.pages+' '+t('pages')+'</div>';
h+='<a class="btn" href="/share/'+code+'/pdf">'+t('dl_pdf')+'</a><a class="btn alt" href="/share/'+code+'/images.zip">'+t('dl_img')+'</a><div class="pg">';
for(let i=1;i<=S.pages;i++)h+='<img loading="lazy" alt="'+i+'" src="/share/'+code+'/p/'+i+'.png">';
a.innerHTML=h+'</div>'}
load();
"""

    /**
     * Vote page script. Results and the event stream load only once the viewer has voted or voting
     * has ended. The es guard keeps live from opening a second EventSource, and each pushed
     * message replaces R completely and updates V.ended. Percentages are counts divided by voters,
     * not by the sum of counts, so in multiple-choice polls they can add up to more than 100. With
     * 3 voters and counts [2,3] the bars read 67% and 100%. Math.max(1,…) makes zero voters show
     * 0% instead of NaN. In single-choice mode pick clears the selection set before adding. Before
     * posting, submitVote requires a selection and, when names are on, a trimmed name of at least
     * 2 characters. A 409 marks the viewer as voted; the body 'ip' selects the shared-connection
     * message. A 400 with body 'name' keeps the form open.
     */
    private const val VoteScript = """
const id='__ID__';let V=null,R=null,voted=false,msg='',sel=new Set(),es=null,nm='';
try{nm=localStorage.getItem('sb_name')||''}catch(e){}
async function load(){const r=await fetch('/api/vote/'+id);if(!r.ok){V=null;document.getElementById('app').innerHTML='<div class="card err">'+t('expired')+'</div>';return}
V=await r.json();voted=V.mine;if(voted||V.ended){await results();live()}render()}
async function results(){const r=await fetch('/api/vote/'+id+'/result');if(r.ok)R=await r.json()}
function live(){if(es)return;es=new EventSource('/api/vote/'+id+'/events');es.onmessage=e=>{R=JSON.parse(e.data);V.ended=R.ended;render()}}
function render(){if(!V)return;const a=document.getElementById('app');
let h='<h1>'+esc(V.question)+'</h1>';
if(V.board)h+='<div class="pg"><img alt="" src="/vote/'+id+'/board.png"></div>';
if(voted||V.ended){
 h+='<div class="sub">'+(V.ended?t('ended'):'')+(voted&&msg?' <span class="ok">'+msg+'</span>':'')+'</div><div class="card"><b>'+t('results')+'</b>';
 if(R){const tot=Math.max(1,R.voters);R.options.forEach((o,i)=>{const p=Math.round(100*R.counts[i]/tot);h+='<div class="bar"><i style="width:'+p+'%"></i><span><em style="font-style:normal">'+esc(o)+'</em><em style="font-style:normal">'+R.counts[i]+' · '+p+'%</em></span></div>'});h+='<div class="sub">'+t('total')+': '+R.voters+'</div>'}
 h+='</div>'}
else{if(V.names)h+='<div class="card"><b>'+t('name')+'</b><input id="nm" class="nm" maxlength="40" autocomplete="name" value="'+esc(nm)+'" oninput="nm=this.value"><div class="sub">'+t('namehint')+'</div></div>';
 h+='<div class="sub">'+(V.multiple?t('multi'):t('single'))+'</div>';
 V.options.forEach((o,i)=>{h+='<label class="opt'+(sel.has(i)?' sel':'')+'"><input type="'+(V.multiple?'checkbox':'radio')+'" name="o" '+(sel.has(i)?'checked':'')+' onchange="pick('+i+',this.checked)"><span>'+esc(o)+'</span></label>'});
 h+='<div class="err">'+(msg||'')+'</div><button class="btn" onclick="submitVote()">'+t('submit')+'</button>'}
a.innerHTML=h}
function pick(i,on){if(!V.multiple)sel.clear();if(on)sel.add(i);else sel.delete(i);msg='';render()}
async function submitVote(){if(!sel.size){msg=t('pick');render();return}
if(V.names&&nm.trim().length<2){msg=t('needname');render();return}
try{localStorage.setItem('sb_name',nm.trim())}catch(e){}
const r=await fetch('/api/vote/'+id+'/cast',{method:'POST',headers:{'Content-Type':'application/json'},body:JSON.stringify({choices:[...sel],name:nm.trim()})});
if(r.ok){voted=true;msg=t('thanks')}else if(r.status==409){voted=true;msg=(await r.text())=='ip'?t('ipvoted'):t('already')}else if(r.status==410){V.ended=true}else if(r.status==400&&(await r.text())=='name'){msg=t('needname');render();return}else{msg='Error '+r.status}
await results();live();render()}
load();
"""

    /**
     * Attendance page script. The server reports state as none, in, out or removed, and hm turns
     * epoch seconds into a local hour:minute string. The name field appears only in state none.
     * The code field drops non-digits on every keystroke, and go rejects codes shorter than 4
     * digits before posting. The regex backslashes are doubled because the handler sits inside a
     * JS string that is itself inside this raw Kotlin string. A successful check replaces A with
     * the returned record, and the welcome message shows only when the previous state was none.
     * Error bodies map to messages, and any unknown body shows the expiry text. For ended, removed
     * or done the page reloads its state instead of staying on the form.
     */
    private const val AttendScript = """
const id='__ID__';let A=null,msg='',err='',nm='',cd='';
try{nm=localStorage.getItem('sb_name')||''}catch(e){}
function hm(s){return s?new Date(s*1000).toLocaleTimeString([],{hour:'2-digit',minute:'2-digit'}):''}
async function load(){const r=await fetch('/api/attend/'+id);if(!r.ok){document.getElementById('app').innerHTML='<div class="card err">'+t('expired')+'</div>';return}A=await r.json();render()}
function render(){if(!A)return;const a=document.getElementById('app');
let h='<div class="sub">'+t('attend')+'</div><h1>'+esc(A.title||t('attend'))+'</h1>';
if(A.state=='in'||A.state=='out'){h+='<div class="card"><b class="ok">'+t(A.state=='in'?'isin':'isout')+'</b><div style="font-size:20px;margin-top:6px">'+esc(A.name)+'</div><div class="sub">'+t('checkin')+' '+t('at')+' '+hm(A.in)+(A.out?' · '+t('checkout')+' '+t('at')+' '+hm(A.out):'')+'</div>'+(msg?'<div class="ok" style="margin-top:8px">'+msg+'</div>':'')+'</div>'}
if(A.state=='removed'){h+='<div class="card err">'+t('removed')+'</div>'}
else if(A.ended){h+='<div class="card">'+t('closed')+'</div>'}
else if(A.state!='out'){
 h+='<div class="card">';
 if(A.state=='none')h+='<b>'+t('name')+'</b><input id="nm" class="nm" maxlength="40" autocomplete="name" value="'+esc(nm)+'" oninput="nm=this.value"><div class="sub">'+t('namehint')+'</div><br>';
 h+='<b>'+t('code')+'</b><input class="nm" inputmode="numeric" maxlength="8" value="'+esc(cd)+'" oninput="cd=this.value.replace(/\\D/g,\'\')" style="letter-spacing:6px;font-size:24px;text-align:center">';
 h+='<div class="err">'+err+'</div><button class="btn" onclick="go()">'+t(A.state=='in'?'checkout':'checkin')+'</button></div>'}
a.innerHTML=h}
async function go(){err='';if(A.state=='none'&&nm.trim().length<2){err=t('needname');render();return}
if(cd.length<4){err=t('badcode');render();return}
try{localStorage.setItem('sb_name',nm.trim())}catch(e){}
const was=A.state;const r=await fetch('/api/attend/'+id+'/check',{method:'POST',headers:{'Content-Type':'application/json'},body:JSON.stringify({name:nm.trim(),code:cd})});
if(r.ok){A=await r.json();msg=was=='none'?t('thanksin'):''}else{const x=await r.text();err=t({code:'badcode',name:'needname',ip:'ipused',wait:'wait',removed:'removed',ended:'closed',done:'isout'}[x]||'expired');if(x=='ended'||x=='removed'||x=='done'){await load();return}}
render()}
load();
"""

    /** Escapes a value placed inside a single-quoted JS string within the inline script. */
    private fun jsString(value: String): String = value
        .replace("\\", "\\\\")
        .replace("'", "\\'")
        .replace("<", "\\u003c")
        .replace(">", "\\u003e")
        .replace("\n", "\\n")
        .replace("\r", "\\r")

    fun share(code: String): String = Shell.replace("__SCRIPT__", ShareScript.replace("__CODE__", jsString(code)))

    /**
     * The id goes through the same escaping as share. It is used both in API paths and in the
     * board image path /vote/<id>/board.png.
     */
    fun vote(id: String): String = Shell.replace("__SCRIPT__", VoteScript.replace("__ID__", jsString(id)))

    /**
     * The id is escaped the same way. It selects the attendance record, and the server checks the
     * typed code against it.
     */
    fun attend(id: String): String = Shell.replace("__SCRIPT__", AttendScript.replace("__ID__", jsString(id)))
}
