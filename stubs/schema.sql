-- Stand-in for the till's database (uniCenta oPOS): the tables PosApps reads and writes, only the columns used.
CREATE TABLE IF NOT EXISTS resources (
    ID VARCHAR(255) NOT NULL PRIMARY KEY,
    NAME VARCHAR(255) NOT NULL UNIQUE,
    RESTYPE INT NOT NULL,
    CONTENT MEDIUMBLOB
);

CREATE TABLE IF NOT EXISTS customers (
    ID VARCHAR(255) NOT NULL PRIMARY KEY,
    SEARCHKEY VARCHAR(255),
    NAME VARCHAR(255),
    FIRSTNAME VARCHAR(255),
    LASTNAME VARCHAR(255),
    EMAIL VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS sharedtickets (
    ID VARCHAR(255) NOT NULL PRIMARY KEY,
    NAME VARCHAR(255),
    CONTENT MEDIUMBLOB
);

-- the till's own Ticket.Close script, before PosApps is switched on
INSERT IGNORE INTO resources (ID, NAME, RESTYPE, CONTENT) VALUES ('ticket.close', 'Ticket.Close', 0,
    'import com.openbravo.pos.payment.PaymentInfo;\nPaymentInfo p = ticket.payments.getFirst();\n');
