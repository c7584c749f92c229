// Stand-in for the e-mail service behind Parse Server's password reset: sends nothing and writes each
// message as a text file under .data/mail/ instead.
const fs = require('fs');
const path = require('path');

const dir = path.join(__dirname, '.data', 'mail');
module.exports = {
  sendMail({ to, subject, text }) {
    fs.mkdirSync(dir, { recursive: true });
    fs.writeFileSync(path.join(dir, `${Date.now()}-${to}.txt`), `To: ${to}\nSubject: ${subject}\n\n${text}\n`);
    return Promise.resolve();
  },
};
